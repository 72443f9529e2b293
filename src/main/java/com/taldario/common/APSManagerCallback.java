/*
 * Receives the interstitial rendering bundle from LoadAPSInt, or null.
 */
package com.taldario.common;

import android.os.Bundle;

public interface APSManagerCallback {
    void ready(Bundle bundle);
}
