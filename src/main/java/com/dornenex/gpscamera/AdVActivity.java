package com.dornenex.gpscamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.dornenex.gpscamera.utils.AppManager;

/**
 * Timed video ad screen: offers a rewarded video that removes ads for 24 hours. The watch button
 * is enabled once the video has loaded; the earned reward saves the watch time. It closes when
 * the video is dismissed or none loads.
 */
public class AdVActivity extends AdActivity {

    private RewardedAd rewardedAd;
    private View btnWatch;

    public static void showAd(Activity activity) {
        activity.startActivity(new Intent(activity, AdVActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate starts the load; its result arrives later on the main thread.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_video);

        btnWatch = findViewById(R.id.btnWatch);
        btnWatch.setOnClickListener(v -> rewardedAd.show(this, rewardItem -> {
            AppManager.getInstance().rewardedAdWatchedTime = System.currentTimeMillis();
            AppManager.getInstance().save();
        }));
        findViewById(R.id.btnClose).setOnClickListener(v -> finish());
    }

    @Override
    protected void loadAd() {
        RewardedAd.load(this, getString(R.string.rewarded_ad_unit_id), new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd ad) {
                rewardedAd = ad;
                rewardedAd.setFullScreenContentCallback(closeWhenDone);
                btnWatch.setEnabled(true);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                finish();
            }
        });
    }
}
