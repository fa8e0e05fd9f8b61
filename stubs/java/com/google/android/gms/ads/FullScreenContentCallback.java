/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads): 25.5.0 needs
 * play-services-ads-api, which is not served, and 19.0.1 has only the old API. Only the members the
 * app calls. Loads answer "no fill"; only a test's own call hands out an ad.
 */
package com.google.android.gms.ads;

/**
 * Events of a full-screen ad. As in the SDK, every method is empty and optional.
 */
public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
