/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads): 25.5.0 needs
 * play-services-ads-api, which is not served, and 19.0.1 has only the old API. Only the members the
 * app calls. Loads answer "no fill"; only a test's own call hands out an ad.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

/**
 * Result of InterstitialAd.load, delivered on the main thread.
 */
public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
