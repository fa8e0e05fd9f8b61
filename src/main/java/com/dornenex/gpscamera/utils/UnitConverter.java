package com.dornenex.gpscamera.utils;

import java.util.Locale;

/**
 * Unit conversions and coordinate texts for the overlay, the compass and the info popup.
 */
public class UnitConverter {

    private static final String[] HEADINGS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    public static double meterToFeet(double meter) {
        return meter * 3.28084;
    }

    /**
     * Eight compass points, each a 45° sector centred on its direction: 0..22 is "N", 23..67 is
     * "NE", and so on up to 338..359, which is "N" again. Negative or larger values wrap.
     */
    public static String headingSymbol(int degrees) {
        int d = ((degrees % 360) + 360) % 360;
        return HEADINGS[(int) ((d + 22.5) / 45) % 8];
    }

    /**
     * Millibars (hPa) to inches of mercury: 1013.25 mbar gives 29.921 in.
     */
    public static double millibarsToInchesOfMercury(double mbar) {
        return mbar * 0.0295300;
    }

    /**
     * Rounded to the nearest degree: 33 °F gives 1 °C, 31 °F gives -1 °C.
     */
    public static int fahrenheitToCelsius(int fahrenheit) {
        return (int) Math.round((fahrenheit - 32) * 5 / 9.0);
    }

    public static double mphToKmh(double mph) {
        return mph * 1.609344;
    }

    public static double milTokm(double mil) {
        return mil * 1.609344;
    }

    /**
     * For example 40.7128 gives 40°42'46"N and -33.5 gives 33°30'0"S.
     */
    public static String convertLatitudeToDMS(double latitude) {
        return toDMS(latitude) + (latitude < 0 ? "S" : "N");
    }

    /**
     * For example -74.006 gives 74°0'22"W.
     */
    public static String convertLongitudeToDMS(double longitude) {
        return toDMS(longitude) + (longitude < 0 ? "W" : "E");
    }

    /**
     * Degrees and decimal minutes, the sign kept on the degrees: -74.006 gives -74°0.360'.
     */
    public static String convertCoordinateToDMM(double coordinate) {
        double abs = Math.abs(coordinate);
        int degrees = (int) abs;
        double minutes = (abs - degrees) * 60;
        return String.format(Locale.US, "%s%d°%.3f'", coordinate < 0 ? "-" : "", degrees, minutes);
    }

    /**
     * Whole seconds, rounded; a carry moves into minutes and degrees so 60" never shows.
     */
    private static String toDMS(double coordinate) {
        long totalSeconds = Math.round(Math.abs(coordinate) * 3600);
        long degrees = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        return String.format(Locale.US, "%d°%d'%d\"", degrees, minutes, seconds);
    }
}
