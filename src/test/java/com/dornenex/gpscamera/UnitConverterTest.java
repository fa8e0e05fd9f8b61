/*
 * Checks UnitConverter's static helpers against fixed values. It covers compass symbols for
 * headings, latitude and longitude as degrees-minutes-seconds and degrees-decimal-minutes,
 * millibars to inches of mercury, and Fahrenheit to Celsius.
 */
package com.dornenex.gpscamera;

import com.dornenex.gpscamera.utils.UnitConverter;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UnitConverterTest {

    @Test
    public void conversions() {
        String[] expected = {"N", "N", "NE", "NE", "E", "NW", "N", "N", "N"};
        // Each pair of headings sits on either side of a boundary: 22 is N but 23 is NE, 67 is NE
        // but 68 is E, and 337 is NW but 338 is N. 360 wraps back to N.
        int[] degrees = {0, 22, 23, 67, 68, 337, 338, 359, 360};
        for (int i = 0; i < degrees.length; i++) {
            assertEquals("heading " + degrees[i], expected[i], UnitConverter.headingSymbol(degrees[i]));
        }
        assertEquals("40°42'46\"N", UnitConverter.convertLatitudeToDMS(40.7128));
        assertEquals("33°30'0\"S", UnitConverter.convertLatitudeToDMS(-33.5));
        // 0.006° is 0.36' or 21.6", which is shown as 22".
        assertEquals("74°0'22\"W", UnitConverter.convertLongitudeToDMS(-74.006));
        assertEquals("2°21'0\"E", UnitConverter.convertLongitudeToDMS(2.35));
        assertEquals("-74°0.360'", UnitConverter.convertCoordinateToDMM(-74.006));
        assertEquals(29.921, UnitConverter.millibarsToInchesOfMercury(1013.25), 0.0005);
        // 33 F is 0.56 C and 31 F is -0.56 C, so both sides of zero round to the nearest whole
        // degree.
        assertEquals(1, UnitConverter.fahrenheitToCelsius(33));
        assertEquals(-1, UnitConverter.fahrenheitToCelsius(31));
        assertEquals(100, UnitConverter.fahrenheitToCelsius(212));
    }
}
