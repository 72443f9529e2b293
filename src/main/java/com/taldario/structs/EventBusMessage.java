/*
 * Carries an action name and optional parameter; the one-argument constructor leaves param empty.
 */
package com.taldario.structs;

public class EventBusMessage {
    public String act = "";
    public String param = "";

    public EventBusMessage (String act, String param) {
        this.act = act;
        this.param = param;
    }
    public EventBusMessage (String act) {
        this.act = act;
    }
}
