/*
 * Robolectric tests of the info popup that MainActivity opens from btnInfo for a fixed location.
 * They check the coordinate formats, altitude, sun and moon times, the weather block in both
 * units, and the SMS and share intents. The full test launches a local weather server in a child
 * JVM on port 8089. It polls the popup until the weather text arrives, because the download runs
 * on YahooWeatherHelper's own thread. setUp clears the helper's singleton so that lastInfo left by
 * another test cannot fill the popup.
 */
package com.dornenex.gpscamera;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dornenex.gpscamera.weather.YahooWeatherHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoPopupTest {

    /**
     * The child server process, destroyed in tearDown even when an assert fails.
     */
    private Process server;
    private MainActivity activity;
    private View popup;

    @Before
    public void setUp() throws Exception {
        // The helper is a process-wide singleton that remembers the last weather.
        Field instance = YahooWeatherHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The static field is written with a null target, which drops the shared instance and its
        // listeners.
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        if (server != null) server.destroy();
    }

    private void openPopup() {
        activity = TestSupport.startMain().get();
        Location paris = new Location("gps");
        paris.setLatitude(48.8584);
        paris.setLongitude(2.2945);
        paris.setAltitude(35);
        // The location is set before the popup opens, so the popup is built with this position and
        // an altitude of 35 m.
        activity.onLocationChanged(paris);
        activity.findViewById(R.id.btnInfo).performClick();
        // The popup is found as the latest PopupWindow recorded by the shadow application.
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private String text(int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }

    /**
     * Tries up to 200 times, each time sleeping 50 ms and then idling the main looper so posted
     * weather results run. That is about 10 seconds before the final assert shows the last text.
     */
    private void waitFor(int id, String expected) throws InterruptedException {
        for (int i = 0; i < 200 && !expected.equals(text(id)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, text(id));
    }

    @Test
    public void showsPositionSunMoonAndWeatherInBothUnits() throws Exception {
        server = new ProcessBuilder("java", "stubs/weather/WeatherServer.java", "8089").redirectErrorStream(true).start();
        // Blocks until the server prints a line. A null means the process ended without output.
        assertNotNull("weather stand-in did not start", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
        openPopup();
        // 48.8584° gives 48° plus 0.8584 × 60 = 51.504', which is 51' plus 0.504 × 60 = 30.24",
        // shown as 30".
        assertEquals("48°51'30\"N", text(R.id.latDmsTextView));
        // 2.2945° gives 0.2945 × 60 = 17.67', which is 17' plus 0.67 × 60 = 40.2", shown as 40".
        assertEquals("2°17'40\"E", text(R.id.lonDmsTextView));
        assertEquals("48.858400°", text(R.id.latDTextView));
        assertEquals("2°17.670'", text(R.id.lonDmTextView));
        assertEquals("35.0 M", text(R.id.txtAlt));
        assertEquals("IN NORM", text(R.id.txtDensity));
        for (int id : new int[]{R.id.txtSunRise, R.id.txtSunTop, R.id.txtSunSet, R.id.txtMoonRise, R.id.txtMoonTop, R.id.txtMoonSet})
            assertTrue(text(id), text(id).matches("\\d\\d:\\d\\d LOC\n\\d\\d:\\d\\d GMT"));

        // The nearest station is Paris Montsouris: 59 °F (50..68), wind 9 mph, 6 miles, 1016 mbar.
        waitFor(R.id.txtTemp, "15");
        assertEquals(View.VISIBLE, popup.findViewById(R.id.layWeather).getVisibility());
        // The metric values come from the imperial reading. 59 °F is (59 - 32) × 5 / 9 = 15 °C,
        // and 50 and 68 become 10 and 20. 9 mph is 9 × 1.609 ≈ 14.5, shown as 14 km/h, and 6 miles
        // ≈ 9.66, shown as 10 km. Pressure stays 1016 mbar.
        assertEquals("C L 10° H 20° 14 km/h 10 km 1016 mbar", text(R.id.txtTempType) + " " + text(R.id.txtLow) + " "
                + text(R.id.txtHigh) + " " + text(R.id.txtSpeedDir) + " " + text(R.id.txtVisibility) + " " + text(R.id.txtBarometricPressure));

        // Switches the popup to imperial units, and btnMetric becomes selected.
        popup.findViewById(R.id.btnMetric).performClick();
        assertTrue(popup.findViewById(R.id.btnMetric).isSelected());
        // 35 m × 3.28084 ≈ 114.83, shown as 114.8 FT.
        assertEquals("114.8 FT", text(R.id.txtAlt));
        waitFor(R.id.txtTemp, "59");
        // 1016 mbar × 0.02953 ≈ 30.002 inches of mercury.
        assertEquals("F L 50° H 68° 9 mph 6 mil 30.002 in", text(R.id.txtTempType) + " " + text(R.id.txtLow) + " "
                + text(R.id.txtHigh) + " " + text(R.id.txtSpeedDir) + " " + text(R.id.txtVisibility) + " " + text(R.id.txtBarometricPressure));

        popup.findViewById(R.id.btnSms).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        // The SMS body is a map link built from latitude and longitude with six decimals each.
        assertEquals("http://www.google.com/maps/place/48.858400,2.294500", sms.getStringExtra("sms_body"));
        popup.findViewById(R.id.btnShare).performClick();
        // Sharing goes through a chooser, so the shared text is inside its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://www.google.com/maps/place/48.858400,2.294500"));
    }

    @Test
    public void offlineShowsNoInternet() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, updateWeather reports updateFailed with noInternet true straight
        // away.
        shadowOf(cm).setActiveNetworkInfo(null);
        openPopup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No Internet Connection", text(R.id.txtNoInet));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.txtNoInet).getVisibility());
        // The weather block is INVISIBLE, while the no-internet text is shown.
        assertEquals(View.INVISIBLE, popup.findViewById(R.id.layWeather).getVisibility());
    }
}
