/*
 * Callback that receives the index of a tapped gallery page.
 */
package com.taldario.utilities;

public interface TemplateGallery_Interface {
    public void OnClick(int index);
}
