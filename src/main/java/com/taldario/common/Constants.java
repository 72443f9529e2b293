package com.taldario.common;

/**
 * Ad unit, Amazon slot and subscription ids (placeholders).
 */
public class Constants {
    /**
     * AdMob ids take the form ca-app-pub-<publisher>/<unit>; Interstitial loads with the
     * interstitial unit.
     */
    public static final String ADMOB_BANNER_UNIT = "ca-app-pub-0000000000000000/1000000001";
    public static final String ADMOB_INTERSTITIAL_UNIT = "ca-app-pub-0000000000000000/1000000002";
    public static final String APS_BANNER_320_50 = "aps-slot-banner-320x50";
    public static final String APS_BANNER_728_90 = "aps-slot-banner-728x90";
    // The subscription sold now; a purchase of any product counts as premium.
    public static final String SKU_MONTHLY_CURRENT = "premium_monthly";
}
