/*
 * Runs the banner ad for one lifecycle owner, tied to the premium flag, Remote Config switches,
 * the Interstitial singleton and an Amazon DTB fetch manager. onCreated optionally reserves banner
 * height, then loads or hides the banner according to CommonData.isPremium and keeps observing it.
 * It then creates and starts the fetch manager for smartBannerGroup. Each banner load or failure
 * dispenses from that fetch manager, and the later lifecycle events start, stop, resume, pause or
 * tear down what is held. bannerContainer must be set before loading, since every banner path
 * skips when it is null.
 */
package com.taldario.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.amazon.admob_adapter.APSAdMobCustomBannerEvent;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBFetchFactory;
import com.amazon.device.ads.DTBFetchManager;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class AdManager implements LifecycleObserver {
    private static final String TAG = "AdManager";
    public Boolean single_view = false;
    /**
     * Stays null until onCreated gets past the live_mode check, hence the null checks in the
     * listener and lifecycle callbacks.
     */
    DTBFetchManager fetchManager;
    public FrameLayout bannerContainer;
    public FrameLayout interstitial_bg;

    private AdView mAdView;
    private final Context context;

    AdManager(Context ctx)
    {
        this.context = ctx;
        // Interstitial setup starts at construction, before any lifecycle event reaches this
        // observer.
        Interstitial.getInstance(this.context).onCreate();
    }

    /**
     * Example: 1080 px at density 2.625 gives 411 dp, and in landscape a
     * banner_landscape_margin_perc of 0.8 gives 329. Screens up to 720 dp tall aim for height 50,
     * taller ones 90; 2340 px at 2.625 is 891 dp, so 90. The adaptive size is kept unless it is
     * shorter than that target and banner_smart_adaptive is on, in which case a fixed
     * width-by-target size replaces it.
     */
    public static AdSize getAdSize(Context context) {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display =   ((Activity)context).getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // 2 is the landscape code returned by getRotation
        if(getRotation(context) == 2) {
            double value = FirebaseRemoteConfig.getInstance().getDouble("banner_landscape_margin_perc");
            adWidth = (int) ((widthPixels / density) * value);
        }
        int adHeight = outMetrics.heightPixels / density <= 720? 50:90;
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
        if(adHeight > adSize.getHeight() && FirebaseRemoteConfig.getInstance().getBoolean("banner_smart_adaptive"))
        {
            adSize = new AdSize(adWidth,adHeight);
        }
        // Get adaptive ad size and return for setting on the ad view.
        return adSize;
    }

    // Returns 1 for portrait, 2 for landscape, -1 if unknown
    public static int getRotation(Context context){
        // Display.getOrientation returns the rotation constant, so quarter turns (90 or 270) count
        // as landscape and 0 or 180 as portrait.
        final int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay().getOrientation();
        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                return 1;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                return 2;
            default:
                return -1;
        }
    }

    /**
     * Runs both directly from onCreated and from the isPremium observer, so it may run several
     * times; loadAd and hideAd each check mAdView before acting.
     */
    private void handlePremiumStatus(){
        if (!isPremium())
            loadAd();
        else
            hideAd();
    }
    private void hideAd() {
        if (mAdView != null && bannerContainer != null) {
            mAdView.destroy();
            ((ViewGroup) mAdView.getParent()).removeView(mAdView);
            mAdView = null;
        }
        // With banner_pre_height on, onCreated gave the container the banner's height; setting it
        // to 0 here drops that reserved space for premium users.
        if (FirebaseRemoteConfig.getInstance().getBoolean("banner_pre_height")) {
            if (bannerContainer != null) {
                ViewGroup.LayoutParams params = bannerContainer.getLayoutParams();
                params.height = 0;
            }
        }
    }

    private void loadAd() {
        if (isPremium())
            return;
        boolean bannerStatus = FirebaseRemoteConfig.getInstance().getBoolean("show_banner");
        if (!bannerStatus)
            return;
            Log.d(TAG, "mAdView start request");
            // Only one AdView exists at a time: a call while one is attached does nothing, and no
            // banner is made until bannerContainer is set.
            if (mAdView == null && bannerContainer != null) {
                mAdView = new AdView(context);
                String bg = FirebaseRemoteConfig.getInstance().getString("banner_bg");
                if (!bg.trim().equals("transparent")) {
                    bannerContainer.setBackgroundColor(Color.parseColor(bg));
                }
                Log.d(TAG, "mAdView ***** start");
                mAdView.setAdUnitId(Constants.ADMOB_BANNER_UNIT);
                AdSize mAdSize = getAdSize(context);
                mAdView.setAdSize(mAdSize);
                bannerContainer.addView(mAdView);
                Log.d(TAG, "mAdView request");
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        Log.d(TAG, "mAdView onAdLoaded");
                        // Both load and failure call dispense on the fetch manager, whether or not
                        // the banner filled.
                        if (fetchManager != null) {
                            fetchManager.dispense();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        super.onAdFailedToLoad(adError);
                        Log.d(TAG, "mAdView ***** failed " + adError.getMessage());
                        if (fetchManager != null) {
                            fetchManager.dispense();
                        }

                    }
                });

                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

                adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, new Bundle());


                // These custom-event extras pass smartBannerGroup, the name the fetch manager is
                // created under, to APSAdMobCustomBannerEvent.
                Bundle smartbannerState = new Bundle();
                smartbannerState.putString("amazon_request_queue", APSManager.smartBannerGroup);
                smartbannerState.putBoolean("smart_banner_state", true);
                AdRequest.Builder adBuilder = adRequestBuilder.addCustomEventExtrasBundle(APSAdMobCustomBannerEvent.class, smartbannerState);


                mAdView.loadAd(adBuilder.build());

                // Inizializza gli annunci interstiziali.
                Interstitial.getInstance(this.context).onReady();
            }

    }
    /**
     * Falls back to false while the premium LiveData holds no value yet.
     */
    public Boolean isPremium()
    {
        if(CommonData.getInstance().isPremium.getValue() !=  null)
            return CommonData.getInstance().isPremium.getValue();

        return false;
    }
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    void onCreated(LifecycleOwner owner) {
        Log.d(TAG,"OnLifecycleEvent on_CREATE");

        // Interstitial setup failures are swallowed so the banner setup below still runs.
        try {
            Interstitial.getInstance(this.context).onCreate();
        }
        catch (Exception e)
        {

        }


        // With live_mode off the method stops here: no banner, no premium observer and no fetch
        // manager, so fetchManager stays null.
        if(!FirebaseRemoteConfig.getInstance().getBoolean("live_mode"))
            return;
        if (FirebaseRemoteConfig.getInstance().getBoolean("banner_pre_height")) {
            if (bannerContainer != null && FirebaseRemoteConfig.getInstance().getBoolean("show_banner")) {
                AdSize mAdSize = getAdSize(this.context);
                ViewGroup.LayoutParams params = bannerContainer.getLayoutParams();
                // Reserves the banner's pixel height before any ad loads; hideAd sets it back to
                // 0.
                params.height = mAdSize.getHeightInPixels(this.context);
            }
        }
        // A null value means premium status is unknown yet, so loading waits for the observer
        // below.
        if(CommonData.getInstance().isPremium.getValue() != null)
            handlePremiumStatus();

        Log.d(TAG, "mAdView onCreated");
        // observe delivers the current value once the owner is active, so handlePremiumStatus can
        // run twice at start; the mAdView check in loadAd keeps the repeat from creating a second
        // banner.
        CommonData.getInstance().isPremium.observe(owner, isPrem -> {
            handlePremiumStatus();
        });


        DTBAdRequest loader = new DTBAdRequest();
        loader.setSlotGroup(APSManager.smartBannerGroup);

        fetchManager = DTBFetchFactory.getInstance().createFetchManager(APSManager.smartBannerGroup, loader,true);
        fetchManager.start();

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        Log.d(TAG,"onDestroy");
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
        // Removes the fetch manager by the group name it was created under; a later onCreated
        // creates a new one.
        DTBFetchFactory.getInstance().removeFetchManager(APSManager.smartBannerGroup);

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        Log.d(TAG,"onPause");
        if (mAdView != null)
            mAdView.pause();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        Log.d(TAG,"onResume");
        if (mAdView != null)
            mAdView.resume();
        try {
            Interstitial.getInstance(this.context).onResume();
        }
        catch (Exception e)
        {

        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onStart(LifecycleOwner owner) {
        Log.d(TAG,"OnLifecycleEvent ON_START");
        // fetching stopped in onStop starts again when the screen returns
        if(fetchManager != null) {
            fetchManager.start();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onStop(LifecycleOwner owner) {
        Log.d(TAG,"OnLifecycleEvent ON_STOP");
        if(fetchManager != null) {
            fetchManager.stop();
        }
    }

    public void reloadAd() {
        // Rebuilds the banner only when one is attached: it is destroyed, detached and requested
        // again through loadAd, which still applies the premium and show_banner checks.
        if (mAdView != null && bannerContainer != null) {
            mAdView.destroy();
            ((ViewGroup) mAdView.getParent()).removeView(mAdView);
            mAdView = null;
            loadAd();
        }
    }
}
