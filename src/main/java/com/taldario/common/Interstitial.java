package com.taldario.common;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.amazon.admob_adapter.APSAdMobCustomInterstitialEvent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Keeps one interstitial loaded (with the Amazon bid, when there is one) and shows it when a game
 * asks, at most once per MIN_INTERVAL_MS and never to premium users. When to ask is the games'
 * choice (their timers use AppConfiguration's min/max minutes).
 */
public class Interstitial {
    private static final String TAG = "Interstitial";
    // The games ask twice within 500 ms at a game's end; only the first may show an ad.
    static final long MIN_INTERVAL_MS = 60 * 1000;

    /**
     * A context other than the stored application context replaces the instance, and any ad it
     * held is lost.
     */
    private static Interstitial instance;
    private final Context context;
    private InterstitialAd mInterstitialAd;
    /**
     * True from the request until a load callback arrives, so no second request starts meanwhile.
     */
    private boolean loading = false;
    /**
     * -1 means nothing shown yet, so the first show is never too soon; elapsedRealtime ignores
     * wall-clock changes.
     */
    private long lastShownAt = -1;

    private Interstitial(Context context) {
        this.context = context;
    }

    /**
     * One instance per application.
     */
    public static Interstitial getInstance(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (instance == null || instance.context != app)
            instance = new Interstitial(app);
        return instance;
    }

    /**
     * All three hooks only try load(); each returns early until the SDK is ready, so a later hook
     * retries.
     */
    public void onCreate() {
        load();
    }

    public void onReady() {
        load();
    }

    public void onResume() {
        load();
    }

    /**
     * Loads the next interstitial once the ads SDK is ready, unless one is loaded or loading.
     */
    private void load() {
        if (mInterstitialAd != null || loading || CommonData.getInstance().isPremium())
            return;
        // No request goes out before the SDK is ready; onReady or onResume tries again.
        if (!Boolean.TRUE.equals(CommonData.getInstance().isMobileAdsReady.getValue()))
            return;
        loading = true;
        // The Amazon bid comes first; a null bundle means no bid, and the request goes out without
        // it.
        APSManager.LoadAPSInt(bundle -> {
            AdRequest.Builder builder = new AdRequest.Builder();
            if (bundle != null)
                builder.addCustomEventExtrasBundle(APSAdMobCustomInterstitialEvent.class, bundle);
            InterstitialAd.load(context, Constants.ADMOB_INTERSTITIAL_UNIT, builder.build(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    loading = false;
                    mInterstitialAd = ad;
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    loading = false;
                    Log.d(TAG, "failed " + error.getMessage());
                }
            });
        });
    }

    /**
     * Shows the loaded interstitial when allowed; callback runs once the ad is closed, or at once
     * when none is shown. force skips the interval; loadNext loads the following ad.
     */
    public void TriggerNewView(Activity activity, boolean force, boolean loadNext, Runnable callback) {
        long now = SystemClock.elapsedRealtime();
        // E.g. shown at 100000 ms and asked at 130000 ms: 30000 < 60000, so no ad unless force.
        boolean tooSoon = !force && lastShownAt >= 0 && now - lastShownAt < MIN_INTERVAL_MS;
        if (mInterstitialAd == null || tooSoon || CommonData.getInstance().isPremium()) {
            if (loadNext)
                load();
            // Nothing was shown, so the caller continues at once.
            callback.run();
            return;
        }
        // Taken out before showing, so an ad is shown only once and the next load may start.
        InterstitialAd ad = mInterstitialAd;
        mInterstitialAd = null;
        // The interval counts from the show, not from the close.
        lastShownAt = now;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                if (loadNext)
                    load();
                callback.run();
            }
        });
        ad.show(activity);
    }
}
