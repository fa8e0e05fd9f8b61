package com.dornenex.gpscamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.dornenex.gpscamera.utils.AppManager;

/**
 * Timed ad screen: loads an interstitial and shows it full screen. It closes when the ad is
 * dismissed, fails to show, or none loads, and at once when ads are removed.
 */
public class AdActivity extends AppCompatActivity {

    public static void showAd(Activity activity) {
        activity.startActivity(new Intent(activity, AdActivity.class));
    }

    /**
     * Closes this screen once the ad is gone or cannot show.
     */
    protected final FullScreenContentCallback closeWhenDone = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            finish();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppManager.getInstance().isAdsRemovedWithRewardedVideo() || AppManager.getInstance().isAdsRemoved) {
            finish();
            return;
        }
        loadAd();
    }

    /**
     * Shows the interstitial as soon as it arrives; no fill closes this screen.
     */
    protected void loadAd() {
        InterstitialAd.load(this, getString(R.string.ad_unit_id), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                interstitialAd.setFullScreenContentCallback(closeWhenDone);
                interstitialAd.show(AdActivity.this);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                finish();
            }
        });
    }
}
