// Stand-in for Amazon APS's AdMob custom interstitial event class; the app only names it as the key of extras.
package com.amazon.admob_adapter;

public class APSAdMobCustomInterstitialEvent {
}
