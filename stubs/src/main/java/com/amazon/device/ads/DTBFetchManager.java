// Stand-in for Amazon APS's DTBFetchManager: keeps bids ready for a slot group; with no bidder
// it never holds one, so dispense() answers null.
package com.amazon.device.ads;

public class DTBFetchManager {
    public final DTBAdRequest request;
    /** Between start() and stop(). */
    public boolean started;

    DTBFetchManager(DTBAdRequest request) {
        this.request = request;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public DTBAdResponse dispense() {
        return null;
    }
}
