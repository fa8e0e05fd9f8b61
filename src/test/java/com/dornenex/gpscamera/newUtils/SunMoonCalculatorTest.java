/*
 * Runs SunMoonCalculator for one place and instant, then checks the rise, transit, set and azimuth
 * of the sun and moon against expected values. The times come back as Julian days. assertNear
 * turns them into calendar fields with getDate and compares them in UTC seconds.
 */
package com.dornenex.gpscamera.newUtils;

import org.junit.Test;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SunMoonCalculatorTest {

    /** Washington, DC, 21 June 2024, EDT: sun 5:43 / 13:10 / 20:37; moon sets 4:50, rises 20:54, transits 1:20 (22nd). */
    @Test
    public void washingtonSolstice() {
        // Longitude comes before latitude, both in radians. Times here are UTC, which is EDT plus
        // four hours, so the 5:43 sunrise is checked as 09:43.
        SunMoonCalculator c = new SunMoonCalculator(2024, 6, 21, 16, 0, 0, Math.toRadians(-77.0369), Math.toRadians(38.9072));
        c.calcSunAndMoon();
        assertNear("2024-06-21T09:43", c.sun.rise, 2);
        assertNear("2024-06-21T17:10", c.sun.transit, 2);
        assertNear("2024-06-22T00:37", c.sun.set, 2);
        // The moon gets ten minutes of tolerance against two for the sun.
        assertNear("2024-06-21T08:50", c.moon.set, 10);
        assertNear("2024-06-22T00:54", c.moon.rise, 10);
        assertNear("2024-06-22T05:20", c.moon.transit, 10);
        assertEquals(131.0, Math.toDegrees(c.sun.azimuth), 0.5);
        assertEquals(313.1, Math.toDegrees(c.moon.azimuth), 1);
    }

    private static void assertNear(String utc, double jd, int minutes) {
        int[] d = SunMoonCalculator.getDate(jd);
        // getDate yields year, month, day, hour, minute and second in that order, and they are
        // read here as UTC.
        long actual = LocalDateTime.of(d[0], d[1], d[2], d[3], d[4], d[5]).toEpochSecond(ZoneOffset.UTC);
        long expected = LocalDateTime.parse(utc).toEpochSecond(ZoneOffset.UTC);
        // The tolerance is in seconds, so 2 minutes allows 120 s either way.
        assertTrue(utc + " vs " + Arrays.toString(d), Math.abs(actual - expected) <= minutes * 60);
    }
}
