/*
 * Wires billing and ads into a screen. One constructor registers only an IAP_Manager with the
 * lifecycle. The other also builds an AdManager and starts Mobile Ads initialization. On the first
 * isMobileAdsReady delivery, it finds the banner container in the given view and registers the
 * AdManager as an observer. PreHeightBannerView sizes the banner container ahead of time for
 * non-premium users.
 */
package com.taldario.common;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.ads.AdSize;
import com.taldario.puzzle.R;

public class AdManager_InsideActivity {
    public AdManager adManager;
    public IAP_Manager iapManager;
    /**
     * Guards the ready observer so the container lookup and the observer registration happen once.
     */
    boolean triggered = false;

    public AdManager_InsideActivity(Context ctx, LifecycleOwner owner, Boolean querySKU)
    {
        iapManager = new IAP_Manager(ctx);
        iapManager.querySku = querySKU;
        owner.getLifecycle().addObserver(iapManager);
    }

    public void PreHeightBannerView(Context ctx)
    {
        // Any exception, for instance a null adManager when the first constructor was used, is
        // swallowed and leaves the container height as it was.
        try {
            if (!CommonData.getInstance().isPremium()) {
                Display display = ((Activity) ctx).getWindowManager().getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);
                float density = outMetrics.density;

                AdSize mAdSize = AdManager.getAdSize(ctx);
                ViewGroup.LayoutParams params = adManager.bannerContainer.getLayoutParams();
                // *** Update banner view height based on config ***
                params.height = (int) Math.ceil(mAdSize.getHeight() * density);
                adManager.bannerContainer.setLayoutParams(params);
            }
        }
        catch (Exception ex)
        {

        }
    }

    public AdManager_InsideActivity(Context ctx, LifecycleOwner owner, View view)
    {

        Log.d("AdManagerLog","************ inner");
        iapManager = new IAP_Manager(ctx);
        adManager  = new AdManager(ctx);
        owner.getLifecycle().addObserver(iapManager);

        CommonData.getInstance().initializeMobileAds(ctx);
        // The observer ignores the ready value and acts on the first delivery; adding adManager to
        // the lifecycle at that point replays ON_CREATE and later events up to the owner's current
        // state.
        CommonData.getInstance().isMobileAdsReady.observe(owner, isReady -> {
            try {
                if (view != null) {
                    if (!triggered) {
                        triggered = true;
                        adManager.bannerContainer = view.findViewById(R.id.bannerContainer);
                        owner.getLifecycle().addObserver(adManager);
                        Interstitial.getInstance(view.getContext()).onCreate();
                    }
                }
            }
            catch (Exception ex)
            {

            }
        });
    }



}
