/*
 * Formats latitude and longitude as decimal degrees, degrees with decimal minutes, and
 * degrees-minutes-seconds. It also converts to and from UTM and MGRS strings through the WorldWind
 * coordinate classes. In the hemisphere formats, the sign of the input picks the letter and the
 * absolute value is printed.
 */
package com.dornenex.gpscamera.utils;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.coords.MGRSCoord;
import gov.nasa.worldwind.geom.coords.UTMCoord;

import java.util.Locale;

public class CoordinateConverter {

    public static String decDegs(double decimal) {
        return String.format(Locale.US, "%.6f°", decimal);
    }

    /**
     * No Locale is passed, so the default locale decides the decimal separator. For example, -33.5
     * with lat gives "33.500000S".
     */
    public static String decDegsMicro(double decimal, boolean lat) {
        if(lat) {
            return String.format((decimal < 0) ? "%.6fS" : "%.6fN", Math.abs(decimal));
        } else {
            return String.format((decimal < 0) ? "%.6fW" : "%.6fE", Math.abs(decimal));
        }
    }

    public static String decMins(double decimal, boolean lat) {
        // An exact zero returns this fixed DMS-style text, whatever the method's own format. -0.0
        // also matches.
        if(decimal == 0) return "00°00'00''";

        double tmp = decimal;
        if(decimal < 0) tmp *= -1.0;
        int deg = (int) tmp;
        double min = Math.abs( ( tmp - deg ) * 60.0 );

        if(lat) {
            // Minutes are zero-padded to width 7 with four decimals and follow the degrees
            // directly, so 12.5 gives "1230.0000 N". Longitude degrees pad to three digits, so 7.5
            // gives "00730.0000 E".
            return String.format((decimal < 0) ? "%d%07.4f S" : "%d%07.4f N", deg, min);
        } else {
            return String.format((decimal < 0) ? "%03d%07.4f W" : "%03d%07.4f E", deg, min);
        }
    }

    public static String degMinSecs(double decimal, boolean lat) {
        if(decimal == 0) return "00°00'00''";

        double tmp = decimal;
        if(decimal < 0) tmp *= -1.0;
        int degrees = (int) tmp;
        double total_minutes = Math.abs( ( tmp - degrees ) * 60.0 );
        int minutes = (int) total_minutes;
        // Worked example: 40.7128 gives 40°, then 42.768 minutes, so 42', then 0.768 × 60 ≈ 46.08
        // seconds, printed as "40°42'46.080''N".
        double total_seconds = Math.abs( ( total_minutes - minutes ) * 60.0 );

        if(lat) {
            return String.format((decimal < 0) ? "%d°%d'%.3f''S" : "%d°%d'%.3f''N", degrees, minutes, total_seconds);
        } else {
            return String.format((decimal < 0) ? "%d°%d'%.3f''W" : "%d°%d'%.3f''E", degrees, minutes, total_seconds);
        }
    }

    public static String decMinSecs(double decimal, boolean lat) {
        if(decimal == 0) return "00°00'00''";

        double tmp = decimal;
        if(decimal < 0) tmp *= -1.0;
        int degrees = (int) tmp;
        double total_minutes = Math.abs( ( tmp - degrees ) * 60.0 );
        int minutes = (int) total_minutes;
        double total_seconds = Math.abs( ( total_minutes - minutes ) * 60.0 );

        int precision = 3;
        if(lat) {
            // Uses the same numbers with no separators and unpadded minutes, so 40.7128 gives
            // "404246.080N".
            return String.format((decimal < 0) ? "%d%d%." + precision + "fS" : "%d%d%." + precision + "fN", degrees, minutes, total_seconds);
        } else {
            return String.format((decimal < 0) ? "%03d%d%." + precision + "fW" : "%03d%d%." + precision + "fE", degrees, minutes, total_seconds);
        }
    }

    public static String utmFromLatLon(double latitude, double longitude) {
        return UTMCoord.fromLatLon(Angle.fromDegrees(latitude), Angle.fromDegrees(longitude)).toString();
    }

    public static String mgrsFromLatLon(double latitude, double longitude) {
        return MGRSCoord.fromLatLon(Angle.fromDegrees(latitude), Angle.fromDegrees(longitude)).toString();
    }

    public static double[] latLonFromMgrs(String mgrs) {
        MGRSCoord coord = MGRSCoord.fromString(mgrs, null);
        // Returned as {latitude, longitude} in degrees.
        return new double[] {coord.getLatitude().degrees, coord.getLongitude().degrees};
    }

}
