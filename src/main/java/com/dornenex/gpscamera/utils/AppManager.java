/*
 * Holds the app's settings and ad state as public fields on one lazily created shared instance.
 * load fills them from the "GPSCamera" preferences with defaults, and save writes the same set
 * back. headingStarted, isAdShowed and geomagneticField are not persisted and live only in memory.
 * pxFromDp converts layout sizes for views such as the compass arc.
 */
package com.dornenex.gpscamera.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;

import com.dornenex.gpscamera.NVApplication;

import java.util.Calendar;

public class AppManager {
    private static AppManager instance = null;

    public boolean showDescriptionDialog;
    public boolean isMetric;
    public boolean isAdShowed = false;
    public int cordType;
    public int dateFormatType;
    public int timeFormatType;
    public int mapTypeId;
    public boolean isAdsRemoved;
    public long rewardedAdWatchedTime;

    public boolean showCompass;
    public boolean headingStarted;
    public boolean showSunMoon;
    public boolean showGrid;
    public boolean isTrueNorth;

    /**
     * Read by the compass to add declination when isTrueNorth is set. While it is null, the
     * magnetic heading is shown.
     */
    public GeomagneticField geomagneticField;

    static String sharedPrefName = "GPSCamera";


    private AppManager() {

    }

    /**
     * Until load runs, the fields hold Java defaults (false, 0) rather than the preference
     * defaults used in load.
     */
    public static AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public boolean isAdsRemovedWithRewardedVideo() {
        Calendar cal = Calendar.getInstance();
        long currentTime = cal.getTimeInMillis();
        long duration = 24 * 60 * 60 * 1000; // 24 hours in milliseconds

        // True within 24 hours (86,400,000 ms) of the stored watch time. With the default of 0, it
        // is false on any normal clock.
        return (currentTime - rewardedAdWatchedTime) < duration;
    }

    public void load() {
        SharedPreferences preferences = NVApplication.getContext().getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);

        showDescriptionDialog = preferences.getBoolean("showDescriptionDialog", true);
        // mapTypeId falls back to -1 when nothing is stored.
        mapTypeId = preferences.getInt("mapTypeId", -1);
        isMetric = preferences.getBoolean("isMetric", true);
        isTrueNorth = preferences.getBoolean("isTrueNorth", true);
        cordType = preferences.getInt("cordType", 0);
        dateFormatType = preferences.getInt("dateFormatType", 0);
        timeFormatType = preferences.getInt("timeFormatType", 0);
        isAdsRemoved = preferences.getBoolean("isAdsRemoved", false);
        rewardedAdWatchedTime = preferences.getLong("rewardedAdWatchedTime", 0);

        showCompass = preferences.getBoolean("showCompass", true);
        showSunMoon = preferences.getBoolean("showSunMoon", false);
        showGrid = preferences.getBoolean("showGrid", true);
    }

    public void save() {
        SharedPreferences preferences = NVApplication.getContext().getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("showDescriptionDialog", showDescriptionDialog);
        editor.putInt("mapTypeId", mapTypeId);
        editor.putBoolean("isMetric", isMetric);
        editor.putBoolean("isTrueNorth", isTrueNorth);
        editor.putInt("cordType", cordType);
        editor.putInt("dateFormatType", dateFormatType);
        editor.putInt("timeFormatType", timeFormatType);
        editor.putBoolean("isAdsRemoved", isAdsRemoved);
        editor.putLong("rewardedAdWatchedTime", rewardedAdWatchedTime);

        editor.putBoolean("showCompass", showCompass);
        editor.putBoolean("showSunMoon", showSunMoon);
        editor.putBoolean("showGrid", showGrid);

        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public float pxFromDp(float dp) {
        // For example, 5.2 dp at density 2.0 gives 10.4 px.
        return dp * NVApplication.getContext().getResources().getDisplayMetrics().density;
    }
}
