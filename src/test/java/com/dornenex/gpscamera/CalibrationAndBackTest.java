/*
 * Robolectric tests that drive MainActivity with local broadcasts, button clicks and back presses,
 * then check which panels are shown. send delivers a compass action through LocalBroadcastManager
 * and idles the main looper, so the receivers have run before each assert. The field initializer
 * starts the activity, so each test method gets its own.
 */
package com.dornenex.gpscamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The compass calibration panel, and the order in which back closes the camera screen's layers. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationAndBackTest {

    /**
     * JUnit builds a new test instance for each test, so this start runs once per test.
     */
    private final MainActivity a = TestSupport.startMain().get();

    private void send(String action) {
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(action));
        // Broadcasts are handed over through the main looper; without this idle the assert would
        // read the old visibility.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int shown(MainActivity m, int id) {
        return m.findViewById(id).getVisibility();
    }

    @Test
    public void calibrationPanelOpensAndCloses() {
        send(NVApplication.COMPASS_UNCALIBRATED);
        assertEquals(View.VISIBLE, shown(a, R.id.layCalibration));
        a.findViewById(R.id.btnCloseCalibration).performClick();
        assertEquals(View.GONE, shown(a, R.id.layCalibration));
        // For 30 s after a close a new uncalibrated report is ignored.
        send(NVApplication.COMPASS_UNCALIBRATED);
        assertEquals(View.GONE, shown(a, R.id.layCalibration));

        // A newly started activity shows the panel on the next report, so the 30-second
        // suppression belongs to the activity whose panel was closed.
        MainActivity b = TestSupport.startMain().get();
        send(NVApplication.COMPASS_UNCALIBRATED);
        assertEquals(View.VISIBLE, shown(b, R.id.layCalibration));
        // A calibrated report hides the panel without any button press.
        send(NVApplication.COMPASS_CALIBRATED);
        assertEquals(View.GONE, shown(b, R.id.layCalibration));
    }

    @Test
    public void backClosesInfoThenMapThenCalibrationThenLeaves() {
        // A denied answer for request code 100 opens the permission info layer.
        a.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        a.findViewById(R.id.btnMap).performClick();
        send(NVApplication.COMPASS_UNCALIBRATED);
        // All three layers are open at once here. Each back press closes only the topmost one, in
        // the order info, map tools, calibration.
        assertEquals(View.VISIBLE, shown(a, R.id.layPermissionInfo));
        a.onBackPressed();
        assertEquals(View.GONE, shown(a, R.id.layPermissionInfo));
        assertEquals(View.VISIBLE, shown(a, R.id.layMapTools));
        a.onBackPressed();
        assertEquals(View.GONE, shown(a, R.id.layMapTools));
        assertEquals(View.VISIBLE, shown(a, R.id.layCalibration));
        a.onBackPressed();
        assertEquals(View.GONE, shown(a, R.id.layCalibration));
        // Once nothing is left open, the next back press finishes the activity.
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
