package com.taldario.utilities;

import android.graphics.Bitmap;

/**
 * Told once when a queued image is ready; the bitmap is null when it could not be loaded.
 */
public interface ImageComplete {
    /**
     * ImageLoader calls this on the main thread, after setting any view.
     */
    public void onImageGet(Bitmap bitmap);
}
