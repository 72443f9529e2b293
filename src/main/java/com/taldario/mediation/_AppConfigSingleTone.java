/*
 * Keeps ad settings in a static string map filled on the first getInstance call, and tracks
 * whether a premium check has reported. get reads the map, getAdRequest builds an AdMob request,
 * and loadBanner decides on banners from the premium state.
 */
package com.taldario.mediation;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.util.HashMap;

public class _AppConfigSingleTone {
    private static _AppConfigSingleTone instance;
    private static Boolean DidCheckPremium = false;
    private static Boolean HasPremium = false;
    private _AppConfigSingleTone() {
    }

    public static HashMap<String,String> config = new HashMap<String,String>();

    public static _AppConfigSingleTone getInstance() {
        if (instance == null) {
            instance = new _AppConfigSingleTone();
            config.put("admob_appid", "YOUR_ADMOB_APP_ID");
            config.put("amazon_key", "YOUR_AMAZON_KEY");
            config.put("banner_unit_id", "YOUR_BANNER_UNIT_ID");
            config.put("int_unit_id", "YOUR_INTERSTITIAL_UNIT_ID");
            config.put("addGoogleTestDevices", "true");
        }

        return instance;
    }


    /**
     * Returns an empty string rather than null for a key not in the map, so callers can call trim
     * or equals on the result.
     */
    public String get(String key) {
        if (config.get(key) != null)
        return config.get(key);
        else
            return "";
    }

    public AdRequest getAdRequest(Context context)
    {
        Bundle extras = new Bundle();

        if (get("addGoogleTestDevices").trim().equals("true"))
            return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        else
            return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
    }

    /**
     * Returns false until setPremium has been called, then true only when premium is false, so
     * banners wait for the premium check.
     */
    public Boolean loadBanner()
    {
        if (DidCheckPremium)
            return !HasPremium;
        else
            return false;
    }

    public void setPremium(Boolean value)
    {
        HasPremium = value;
        DidCheckPremium = true;
    }
}
