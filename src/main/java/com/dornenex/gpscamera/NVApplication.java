package com.dornenex.gpscamera;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dornenex.gpscamera.utils.AppManager;

/**
 * Application class: loads the settings at start, sets up the image loader and tracks whether any
 * activity of the app is on screen. It also holds the local broadcast names.
 */
public class NVApplication extends Application implements Application.ActivityLifecycleCallbacks {

    public static final String SHOW_AD = "com.dornenex.gpscamera.SHOW_AD";
    public static final String COMPASS_CALIBRATED = "com.dornenex.gpscamera.COMPASS_CALIBRATED";
    public static final String COMPASS_UNCALIBRATED = "com.dornenex.gpscamera.COMPASS_UNCALIBRATED";

    private static Context context;
    /**
     * Number of activities between onResume and onPause.
     */
    private static int visibleActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        visibleActivities = 0;
        registerActivityLifecycleCallbacks(this);

        // Crashlytics needs the default FirebaseApp; its options are string resources.
        FirebaseApp.initializeApp(this);
        AppManager.getInstance().load();

        if (!ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isAnyActivityVisible() {
        return visibleActivities > 0;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        visibleActivities++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        visibleActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
