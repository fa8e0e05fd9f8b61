/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads): 25.5.0 needs
 * play-services-ads-api, which is not served, and 19.0.1 has only the old API. Only the members the
 * app calls. Loads answer "no fill"; only a test's own call hands out an ad.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * A full-screen interstitial. load() answers "no fill" unless a test has handed it an ad with
 * setNextAdForTest; the test then decides when the shown ad is dismissed.
 */
public class InterstitialAd {
    private static InterstitialAd nextAd;

    private FullScreenContentCallback callback;

    /**
     * Test hook: the next load() delivers this ad. Nothing in the app calls it.
     */
    public static void setNextAdForTest(InterstitialAd ad) {
        nextAd = ad;
    }

    /**
     * Calls back on the main looper, as the SDK does. No fill is error code 3.
     */
    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback) {
        InterstitialAd ad = nextAd;
        nextAd = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ad != null) {
                loadCallback.onAdLoaded(ad);
            } else {
                loadCallback.onAdFailedToLoad(new LoadAdError(3, "No fill."));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        callback.onAdShowedFullScreenContent();
    }

    /**
     * Test hook: the user closes the shown ad.
     */
    public void dismiss() {
        callback.onAdDismissedFullScreenContent();
    }
}
