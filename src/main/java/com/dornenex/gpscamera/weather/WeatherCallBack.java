package com.dornenex.gpscamera.weather;

/**
 * Receives the results of YahooWeatherHelper on the main thread.
 */
public interface WeatherCallBack {
    void weatherUpdated(WeatherInfo info);

    /**
     * @param info the last weather received, or null when none came yet
     * @param noInternet true when there was no network to ask
     */
    void updateFailed(WeatherInfo info, boolean noInternet);
}
