/*
 * Robolectric tests covering MainActivity's compass heading text, the true-north correction, the
 * sun and moon markers and the compass toggles. They also cover tap-to-focus feedback on the
 * preview, the long-press dialogs, and NVApplication's visibility tracking and settings loading. A
 * fake accelerometer and magnetometer are registered before each test, and feed pushes many paired
 * readings so any smoothing in the activity settles on the new heading. The focus test reaches the
 * shadow Camera by reflection through the activity's mCamera field.
 */
package com.dornenex.gpscamera;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dornenex.gpscamera.utils.AppManager;
import com.dornenex.gpscamera.utils.UnitConverter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CompassAndFocusTest {
    /**
     * New sensor objects for each test instance, registered in addSensors before any activity
     * starts, so the activity's listeners can find them.
     */
    private final Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    private ShadowSensorManager sensors;

    @Before
    public void addSensors() {
        // Shadow of the application's SensorManager. Events sent through it reach the listeners
        // the activity registered.
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(acc);
        sensors.addSensor(mag);
    }

    /** Device lying flat; the field's horizontal part is (x, y) in device axes. */
    private void feed(float x, float y) {
        // 300 pairs, each with an accelerometer reading first. With gravity straight along z, the
        // heading depends only on the magnetic x and y.
        for (int i = 0; i < 300; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{0, 0, 9.81f}).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(mag, new float[]{x, y, -40}).build());
        }
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ConstraintLayout.LayoutParams lp(MainActivity a, int id) {
        return (ConstraintLayout.LayoutParams) a.findViewById(id).getLayoutParams();
    }

    /**
     * Presses the button, checks its selected state equals on, and checks each listed view is
     * VISIBLE when on and INVISIBLE when off.
     */
    private static void click(MainActivity a, int button, boolean on, int... views) {
        a.findViewById(button).performClick();
        assertEquals(on, a.findViewById(button).isSelected());
        for (int id : views) assertEquals(on ? View.VISIBLE : View.INVISIBLE, a.findViewById(id).getVisibility());
    }

    @Test
    public void compassHeadingTrueNorthButtonsAndSunMoonMarkers() {
        MainActivity a = TestSupport.startMain().get();
        // Magnetic north, so the first headings are checked without declination.
        AppManager.getInstance().isTrueNorth = false;
        // A field along +y means the device top points to magnetic north, giving 0°N.
        feed(0, 22);
        assertEquals("0°N", ((TextView) a.findViewById(R.id.compassView).findViewById(R.id.txtCourse)).getText().toString());

        Location loc = new Location("gps");
        loc.setLatitude(47.6);
        loc.setLongitude(-122.3);
        // Gives the activity a position, which the later true-north and sun and moon checks use.
        a.onLocationChanged(loc);
        // A field along +x means the top faces west, giving 270°W.
        feed(22, 0.2f);
        assertEquals("270°W", text(a, R.id.txtCourse));
        ConstraintLayout.LayoutParams sun = lp(a, R.id.icSun), moon = lp(a, R.id.icMoon);
        // Marker angles at the 270° heading, used as the base for the next step.
        float s = sun.circleAngle, m = moon.circleAngle;
        // The heading moves from 270° to 180°, a turn of -90°. Each marker's circle angle
        // therefore rises by 90°.
        feed(0.2f, -22);
        assertEquals("180°S", text(a, R.id.txtCourse));
        assertEquals(s + 90, sun.circleAngle, 0.05);
        assertEquals(m + 90, moon.circleAngle, 0.05);
        // The sun and moon get different angles, so each is placed from its own position.
        assertNotEquals(sun.circleAngle, moon.circleAngle, 0.01);

        AppManager.getInstance().isTrueNorth = true;
        // The same magnetic north as before, but the true-north text is the magnetic heading 0
        // plus the declination. At this position the declination is over 10° east, so the text is
        // its integer part plus headingSymbol of that value.
        feed(0, 22);
        float decl = AppManager.getInstance().geomagneticField.getDeclination();
        assertTrue(decl > 10);
        assertEquals((int) decl + "°" + UnitConverter.headingSymbol((int) decl), text(a, R.id.txtCourse));

        // The compass starts on, so the first press hides layCompass and the second shows it
        // again.
        click(a, R.id.btnCompass, false, R.id.layCompass);
        click(a, R.id.btnCompass, true, R.id.layCompass);
        click(a, R.id.btnSunMoon, true, R.id.laySunMoon);
        click(a, R.id.btnHeading, true, R.id.arcView, R.id.layStartHeading);
        // The start heading is the current true heading truncated to an integer, which here equals
        // the declination.
        assertEquals(String.valueOf((int) decl), text(a, R.id.txtStartHeading));
        click(a, R.id.btnHeading, false, R.id.arcView, R.id.layStartHeading);
    }

    /**
     * A down at (100, 200), then an up 50 ms later at the same point.
     */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 200, 0));
    }

    /**
     * The resource id that the image's drawable was created from.
     */
    private static int drawable(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tapFocusesAndShowsTheResultForOneSecond() {
        MainActivity a = TestSupport.startMain().get();
        // The first child of layRoot is the GPUImage preview, which receives the taps.
        View gpu = ((ViewGroup) a.findViewById(R.id.layRoot)).getChildAt(0);
        assertEquals("jp.co.cyberagent.android.gpuimage.GPUImageView", gpu.getClass().getName());
        ImageView focus = a.findViewById(R.id.imgFocus);
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "mCamera"), "mCameraInstance");
        // Runs once with focus success and once with failure. Each pass starts with a fresh tap.
        for (boolean ok : new boolean[]{true, false}) {
            tap(gpu);
            assertEquals(View.VISIBLE, focus.getVisibility());
            assertEquals(R.drawable.focus, drawable(focus));
            // Acts as the camera finishing its autofocus with the given result.
            shadowOf(camera).invokeAutoFocusCallback(ok, camera);
            assertEquals(ok ? R.drawable.focus_succeed : R.drawable.focus_failed, drawable(focus));
            // At 900 ms after the result the indicator is still shown; by 1100 ms it is GONE.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
            assertEquals(View.VISIBLE, focus.getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals(View.GONE, focus.getVisibility());
        }
    }

    @Test
    public void longPressOnTurnOnAndPhotoTitleOpensDialog() {
        MainActivity a = TestSupport.startMain().get();
        // A long press on btnTurnOn opens a dialog.
        a.findViewById(R.id.btnTurnOn).performLongClick();
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        first.dismiss();
        // The photo viewer is started directly, with no extras.
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class).setup().get();
        viewer.findViewById(R.id.txtTitle).performLongClick();
        // A new dialog, not the one dismissed above, must be showing.
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void applicationTracksVisibilityAndLoadsSettings() {
        ActivityController<MainActivity> c = TestSupport.startMain();
        assertTrue(NVApplication.isAnyActivityVisible());
        // Pausing the only activity leaves none visible.
        c.pause();
        assertFalse(NVApplication.isAnyActivityVisible());

        // commit writes synchronously, so the value is in place before onCreate reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("GPSCamera", Context.MODE_PRIVATE)
                .edit().putBoolean("isMetric", false).commit();
        // Running onCreate again reloads the saved settings into AppManager.
        RuntimeEnvironment.getApplication().onCreate();
        assertFalse(AppManager.getInstance().isMetric);
    }
}
