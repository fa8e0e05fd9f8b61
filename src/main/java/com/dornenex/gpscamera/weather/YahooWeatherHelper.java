/*
 * Fetches the weather for a location as JSON over HTTP, turns it into a WeatherInfo and hands it
 * to registered WeatherCallBack listeners. updateWeather checks connectivity, builds the query
 * URL, then runs download and parse on a new background thread. Results and download failures are
 * posted back to the main looper before listeners run. lastInfo keeps the most recent successful
 * reading and goes out with every updateFailed, so a failed or offline update can still show older
 * weather. All callers share one instance from getInstance, so listeners and lastInfo persist
 * between them.
 */
package com.dornenex.gpscamera.weather;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.dornenex.gpscamera.NVApplication;
import com.dornenex.gpscamera.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Asks the weather service (R.string.weather_url) for the weather at a location, in the shape of a
 * Yahoo weather channel, and tells the listeners on the main thread.
 */
public class YahooWeatherHelper {

    /**
     * Created on the first getInstance call and then shared, together with its listeners and
     * lastInfo, by every caller in the process.
     */
    private static YahooWeatherHelper instance;

    /**
     * Listeners run in the order they were added. Adding the same listener twice makes it run
     * twice, and each remove drops only its first entry.
     */
    private final List<WeatherCallBack> listeners = new ArrayList<>();
    /**
     * Bound to the main looper, so work posted from the download thread runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until the first successful parse, so an early failure passes null to updateFailed.
     */
    private WeatherInfo lastInfo;

    /**
     * Synchronized so that two threads calling at once cannot each create an instance.
     */
    public static synchronized YahooWeatherHelper getInstance() {
        if (instance == null)
            instance = new YahooWeatherHelper();
        return instance;
    }

    public void addWeatherListener(WeatherCallBack listener) {
        listeners.add(listener);
    }

    public void removeWeatherListener(WeatherCallBack listener) {
        listeners.remove(listener);
    }

    /**
     * Offline, reports updateFailed(last weather, true) at once. Without a location it does
     * nothing more; otherwise it downloads off the main thread.
     */
    public void updateWeather(Location location) {
        Context context = NVApplication.getContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as offline. The failure is
        // reported synchronously on the calling thread, before the location is even checked.
        if (netInfo == null || !netInfo.isConnected()) {
            notifyFailed(true);
            return;
        }
        // A null location reports nothing at all, so listeners keep whatever they currently show.
        if (location == null)
            return;

        // Locale.US keeps the decimal point a dot, and %f gives six decimals, so a latitude of
        // 48.8584 becomes lat=48.858400.
        final String url = String.format(Locale.US, "%s?lat=%f&lon=%f",
                context.getString(R.string.weather_url), location.getLatitude(), location.getLongitude());
        // Each call starts a fresh thread. Overlapping calls can finish in any order, and the last
        // one to post sets lastInfo.
        new Thread(() -> {
            try {
                WeatherInfo info = parse(download(url));
                mainHandler.post(() -> {
                    // lastInfo is set before the listeners run, so any failure reported afterwards
                    // carries this reading.
                    lastInfo = info;
                    for (WeatherCallBack listener : listeners)
                        listener.weatherUpdated(info);
                });
            } catch (Exception e) {
                e.printStackTrace();
                // Network, HTTP and JSON errors all end up here and are reported as
                // updateFailed(lastInfo, false).
                mainHandler.post(() -> notifyFailed(false));
            }
        }).start();
    }

    private void notifyFailed(boolean noInternet) {
        for (WeatherCallBack listener : listeners)
            listener.updateFailed(lastInfo, noInternet);
    }

    private static String download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and reading each get 10 seconds before a timeout exception ends the attempt.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // An HTTP error status makes getInputStream throw, and the caller reports that as a
        // failure.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            // The whole body is decoded at once as UTF-8.
            return out.toString("UTF-8");
        } finally {
            // Runs even when reading throws.
            connection.disconnect();
        }
    }

    /**
     * Reads query.results.channel: atmosphere pressure and visibility, wind speed, item condition
     * temp and the first forecast's low and high (left null when there is no forecast).
     */
    private static WeatherInfo parse(String json) throws Exception {
        // Any missing object along this path throws a JSONException, which fails the whole update.
        JSONObject channel = new JSONObject(json).getJSONObject("query").getJSONObject("results").getJSONObject("channel");
        JSONObject atmosphere = channel.getJSONObject("atmosphere");
        JSONObject item = channel.getJSONObject("item");
        WeatherInfo info = new WeatherInfo();
        // optString returns an empty string for an absent key, so these fields come out empty
        // rather than null. Only the condition temp, read with getString, throws when it is
        // missing.
        info.atmospherePressure = atmosphere.optString("pressure");
        info.atmosphereVisibility = atmosphere.optString("visibility");
        info.windSpeed = channel.getJSONObject("wind").optString("speed");
        info.conditionTemp = item.getJSONObject("condition").getString("temp");
        JSONArray forecast = item.optJSONArray("forecast");
        // A missing or empty forecast array leaves forecastLow and forecastHigh null.
        if (forecast != null && forecast.length() > 0) {
            info.forecastLow = forecast.getJSONObject(0).optString("low");
            info.forecastHigh = forecast.getJSONObject(0).optString("high");
        }
        return info;
    }
}
