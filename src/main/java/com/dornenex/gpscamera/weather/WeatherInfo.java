package com.dornenex.gpscamera.weather;

/**
 * One weather observation as the service sends it: temperatures in whole °F, wind in mph,
 * visibility in miles, pressure in mbar.
 */
public class WeatherInfo {
    public String conditionTemp;
    public String forecastLow;
    public String forecastHigh;
    public String windSpeed;
    public String atmosphereVisibility;
    public String atmospherePressure;
}
