/*
 * Splash screen that opens either MainActivity or PermissionsActivity. With ads removed, it waits
 * two seconds first; otherwise it races an interstitial ad load against a five-second timer. The
 * isNextScreenOpened flag makes openMainActivity act once, whichever path reaches it first: the
 * delay, the timer, a load failure, an ad dismissal, a show failure or onResume.
 * AppManager.isAdShowed records whether an ad was actually dismissed after being shown.
 */
package com.dornenex.gpscamera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.dornenex.gpscamera.utils.AppManager;

public class SplashActivity extends AppCompatActivity {

    private CountDownTimer timer;
    private InterstitialAd mInterstitialAd;
    private boolean isNextScreenOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        if (AppManager.getInstance().isAdsRemovedWithRewardedVideo() || AppManager.getInstance().isAdsRemoved) {
            // Either flag skips ads entirely and opens the next screen after a fixed 2000 ms.
            new Handler().postDelayed(this::openMainActivity, 2000);
        } else {
            loadAds();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // mInterstitialAd is cleared once the ad shows or fails, so a non-null value here means an
        // ad loaded but was never shown. In that case the app opens without it.
        if (mInterstitialAd != null) {
            openMainActivity();
        }
    }

    private void openMainActivity() {
        // The next screen opens once: a timer, ad callback or resume that comes later does nothing.
        if (isNextScreenOpened) return;
        isNextScreenOpened = true;
        // Cancelling stops a pending five-second fallback; the flag above would block it anyway.
        if (timer != null) timer.cancel();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // Both coarse and fine location must be granted to skip PermissionsActivity. The
        // task-clearing flags remove the splash from the back stack.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent(SplashActivity.this, PermissionsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    private void loadAds() {
        // Fall back to opening the app if no ad arrives within five seconds
        timer = new CountDownTimer(5000, 5000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                // Reaching the timer means no ad was shown, so the flag is reset to false.
                AppManager.getInstance().isAdShowed = false;
                openMainActivity();
            }
        }.start();

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, getString(R.string.ad_unit_id), adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mInterstitialAd = null;

                        AppManager.getInstance().isAdShowed = false;
                        openMainActivity();
                    }

                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;

                        // The ad is shown only while visible and before the timer has opened the
                        // app. Otherwise the timer keeps running and opens the app when it fires.
                        if (!isNextScreenOpened && NVApplication.isAnyActivityVisible()) {
                            showAd();
                            timer.cancel();
                        }
                    }
                });
    }

    private void showAd() {
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Only a dismissal records the ad as shown; both failure paths record false.
                mInterstitialAd = null;

                AppManager.getInstance().isAdShowed = true;
                openMainActivity();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                mInterstitialAd = null;

                AppManager.getInstance().isAdShowed = false;
                openMainActivity();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Clearing the reference once the ad is on screen keeps onResume from opening the
                // next screen early; the dismissal callback opens it instead.
                mInterstitialAd = null;
            }
        });

        mInterstitialAd.show(SplashActivity.this);
    }
}
