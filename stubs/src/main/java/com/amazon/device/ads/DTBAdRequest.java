// Stand-in for Amazon APS's DTBAdRequest: a bid request for some sizes or a slot group; every
// request fails (onFailure posted on the main looper), as with no bidder.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

public class DTBAdRequest {
    public String slotGroup;
    public List<DTBAdSize> sizes;

    public void setSlotGroup(String slotGroup) {
        this.slotGroup = slotGroup;
    }

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = Arrays.asList(sizes);
    }

    public void loadAd(DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(new AdError("no bid")));
    }
}
