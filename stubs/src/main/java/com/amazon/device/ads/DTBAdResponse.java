// Stand-in for Amazon APS's DTBAdResponse: a bid; the stand-in never makes one (bids always fail).
package com.amazon.device.ads;

import android.os.Bundle;

public class DTBAdResponse {
    public Bundle getRenderingBundle() {
        return new Bundle();
    }
}
