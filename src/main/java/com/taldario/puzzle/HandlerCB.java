/*
 * Callback that receives a Boolean state and a string payload.
 */
package com.taldario.puzzle;

public interface HandlerCB {
    public void cb(Boolean mystate, String mydata);
}
