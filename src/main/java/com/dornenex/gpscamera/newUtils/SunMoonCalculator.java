package com.dornenex.gpscamera.newUtils;

/**
 * Positions of the Sun and the Moon and their rise, transit and set times, from the low-precision
 * formulas of the Astronomical Almanac (Sun about 0.01°, Moon about 0.3°). Angles are radians,
 * times are Julian days (UT).
 */
public class SunMoonCalculator {

    /** Where a body stands at the given time, and its events on the local day. */
    public static class Body {
        /** Azimuth at the given time, from north through east. */
        public double azimuth;
        /** Rise, upper transit and set: NaN when the body does not cross within two days. */
        public double rise, transit, set;
    }

    public final Body sun = new Body();
    public final Body moon = new Body();

    private final double jd;
    private final double lon;
    private final double lat;

    /**
     * The date and time are UT; longitude (east positive) comes before latitude, both in radians.
     */
    public SunMoonCalculator(int year, int month, int day, int hour, int minute, int second, double lon, double lat) {
        if (month < 3) {
            year--;
            month += 12;
        }
        int a = year / 100;
        // Meeus, Astronomical Algorithms, chapter 7 (Gregorian calendar)
        this.jd = Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + 2 - a + a / 4 - 1524.5
                + (hour + minute / 60.0 + second / 3600.0) / 24.0;
        this.lon = lon;
        this.lat = lat;
    }

    /**
     * Fills in both bodies. The events are the first rise, transit and set from the local mean
     * midnight (by longitude) that starts the day of the given time.
     */
    public void calcSunAndMoon() {
        double offset = lon / (2 * Math.PI);
        double start = Math.floor(jd + offset - 0.5) + 0.5 - offset;
        calc(sun, true, start);
        calc(moon, false, start);
    }

    private void calc(Body body, boolean isSun, double start) {
        body.azimuth = horizontal(isSun, jd)[2];
        body.rise = body.transit = body.set = Double.NaN;
        double step = 1 / 24.0;
        double[] a = horizontal(isSun, start);
        for (double t = start; t < start + 2; t += step) {
            double[] b = horizontal(isSun, t + step);
            if (Double.isNaN(body.rise) && a[1] < 0 && b[1] >= 0)
                body.rise = refine(isSun, 1, t, t + step);
            if (Double.isNaN(body.set) && a[1] >= 0 && b[1] < 0)
                body.set = refine(isSun, 1, t, t + step);
            // The hour angle grows through zero only at the upper transit; it wraps from +PI to -PI.
            if (Double.isNaN(body.transit) && a[0] < 0 && b[0] >= 0)
                body.transit = refine(isSun, 0, t, t + step);
            a = b;
        }
    }

    /** Bisects the sign change of horizontal()[k] between t1 and t2 to under a second. */
    private double refine(boolean isSun, int k, double t1, double t2) {
        boolean negative = horizontal(isSun, t1)[k] < 0;
        while (t2 - t1 > 5e-6) {
            double m = (t1 + t2) / 2;
            if ((horizontal(isSun, m)[k] < 0) == negative)
                t1 = m;
            else
                t2 = m;
        }
        return (t1 + t2) / 2;
    }

    /**
     * Local hour angle (-PI..PI), altitude above the rise / set altitude, and azimuth of a body
     * at time t.
     */
    private double[] horizontal(boolean isSun, double t) {
        double[] eq = equatorial(isSun, t);
        double gmst = Math.toRadians(280.46061837 + 360.98564736629 * (t - 2451545.0));
        double h = Math.IEEEremainder(gmst + lon - eq[0], 2 * Math.PI);
        double dec = eq[1];
        double alt = Math.asin(Math.sin(lat) * Math.sin(dec) + Math.cos(lat) * Math.cos(dec) * Math.cos(h));
        double az = Math.atan2(-Math.cos(dec) * Math.sin(h),
                Math.sin(dec) * Math.cos(lat) - Math.cos(dec) * Math.cos(h) * Math.sin(lat));
        if (az < 0)
            az += 2 * Math.PI;
        // Upper limb on the horizon with 34' refraction; for the Moon corrected by its parallax.
        double h0 = isSun ? Math.toRadians(-50.0 / 60) : 0.7275 * eq[2] - Math.toRadians(34.0 / 60);
        return new double[]{h, alt - h0, az};
    }

    /** Right ascension, declination and horizontal parallax of the Sun or the Moon at time t. */
    private static double[] equatorial(boolean isSun, double t) {
        double n = t - 2451545.0;
        double c = n / 36525.0;
        double lambda;
        double beta = 0;
        double parallax = 0;
        if (isSun) {
            double g = 357.528 + 0.9856003 * n;
            lambda = 280.460 + 0.9856474 * n + 1.915 * sin(g) + 0.020 * sin(2 * g);
        } else {
            double m = 135.0 + 477198.87 * c;
            double d2m = 259.3 - 413335.36 * c;
            double m2 = 235.7 + 890534.22 * c;
            double d2 = 269.9 + 954397.74 * c;
            lambda = 218.32 + 481267.881 * c + 6.29 * sin(m) - 1.27 * sin(d2m) + 0.66 * sin(m2)
                    + 0.21 * sin(d2) - 0.19 * sin(357.5 + 35999.05 * c) - 0.11 * sin(186.5 + 966404.03 * c);
            beta = 5.13 * sin(93.3 + 483202.02 * c) + 0.28 * sin(228.2 + 960400.89 * c)
                    - 0.28 * sin(318.3 + 6003.15 * c) - 0.17 * sin(217.6 - 407332.21 * c);
            parallax = Math.toRadians(0.9508 + 0.0518 * cos(m) + 0.0095 * cos(d2m) + 0.0078 * cos(m2) + 0.0028 * cos(d2));
        }
        double l = Math.toRadians(lambda);
        double b = Math.toRadians(beta);
        double eps = Math.toRadians(23.439 - 0.0000004 * n);
        double ra = Math.atan2(Math.sin(l) * Math.cos(eps) - Math.tan(b) * Math.sin(eps), Math.cos(l));
        double dec = Math.asin(Math.sin(b) * Math.cos(eps) + Math.cos(b) * Math.sin(eps) * Math.sin(l));
        return new double[]{ra, dec, parallax};
    }

    private static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double cos(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }

    /**
     * Calendar date of a Julian day, rounded to the second: {year, month, day, hour, minute,
     * second}. Throws for NaN (an event that does not happen).
     */
    public static int[] getDate(double jd) {
        if (Double.isNaN(jd))
            throw new IllegalArgumentException("No such event");
        long s = Math.round((jd + 0.5) * 86400);
        long z = s / 86400;
        int sec = (int) (s - z * 86400);
        // Meeus, Astronomical Algorithms, chapter 7
        long alpha = (long) ((z - 1867216.25) / 36524.25);
        long a = z + 1 + alpha - alpha / 4;
        long b = a + 1524;
        long c = (long) ((b - 122.1) / 365.25);
        long d = (long) (365.25 * c);
        long e = (long) ((b - d) / 30.6001);
        int day = (int) (b - d - (long) (30.6001 * e));
        int month = (int) (e < 14 ? e - 1 : e - 13);
        int year = (int) (month > 2 ? c - 4716 : c - 4715);
        return new int[]{year, month, day, sec / 3600, sec / 60 % 60, sec % 60};
    }
}
