/*
 * Declares one no-argument, no-result method, OpenView, for implementing classes.
 */
package com.taldario.puzzle;

public interface _AppInterface {
    void OpenView();
}
