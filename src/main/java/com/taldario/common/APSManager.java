/*
 * Wraps the Amazon ads SDK in two static entry points. init registers the banner slot group under
 * smartBannerGroup with two sizes. LoadAPSInt requests an interstitial bid whose on/off switch and
 * slot id come from Firebase Remote Config. Results go back through APSManagerCallback. The
 * handler gets null when the flag is off, when the id is "none", when the request fails, or when
 * an exception is thrown.
 */
package com.taldario.common;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class APSManager {
    /**
     * The group name is shared with AdManager's fetch manager and with the banner request extras.
     */
    public static final String smartBannerGroup = "aps-banner";

    private static final String TAG = "APSManager";

    /**
     * Each branch hands its result to handler.ready; only onSuccess can pass a non-null rendering
     * bundle.
     */
    public static void LoadAPSInt(@NonNull final APSManagerCallback handler)
    {

        try {
            if(!FirebaseRemoteConfig.getInstance().getBoolean("aps_int_status"))
            {
                Log.d(TAG,"int false");
                handler.ready(null);
            }
            else
            {
                // "none" in aps_int_id switches the interstitial off even when aps_int_status is
                // true.
                if(FirebaseRemoteConfig.getInstance().getString("aps_int_id").equals("none"))
                {
                    handler.ready(null);
                }
                else {

                    DTBAdRequest interstitialLoader = new DTBAdRequest();
                    interstitialLoader.setSizes(new DTBAdSize.DTBInterstitialAdSize(FirebaseRemoteConfig.getInstance().getString("aps_int_id")));
                    interstitialLoader.loadAd(new DTBAdCallback() {
                                                  @Override
                                                  public void onFailure(@NonNull AdError adError) {
                                                      Log.d(TAG, "int onFailure " + adError.getMessage());
                                                      handler.ready(null);
                                                  }

                                                  @Override
                                                  public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
                                                      Bundle bundle;
                                                      // A failure while reading the rendering bundle
                                                      // becomes null, so the handler is still called.
                                                      try {
                                                          Log.d(TAG, "int onSuccess");
                                                          bundle = dtbAdResponse.getRenderingBundle();
                                                      } catch (Exception e) {
                                                          bundle = null;
                                                      }
                                                      handler.ready(bundle);
                                                  }
                                              }
                    );
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception while reading config or building the request is reported as null
            // instead of reaching the caller.
            handler.ready(null);
        }
    }

    /**
     * Registers the 320x50 and 728x90 banner sizes as one slot group; AdManager's DTBAdRequest
     * calls setSlotGroup with this same name.
     */
    public static void init()
    {

            AdRegistration.SlotGroup slot = new AdRegistration.SlotGroup(smartBannerGroup);
            slot.addSlot(new DTBAdSize(320, 50, Constants.APS_BANNER_320_50));
            slot.addSlot(new DTBAdSize(728, 90, Constants.APS_BANNER_728_90));
            AdRegistration.addSlotGroup(slot);

    }
}
