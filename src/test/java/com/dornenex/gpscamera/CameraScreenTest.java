/*
 * Robolectric tests of camera-screen controls on MainActivity. They cover the zoom roller driven
 * by raw touch events, the flash button under both answers of the flash system feature, and the
 * grid toggle surviving a pause and resume. Each test starts its own activity through
 * TestSupport.startMain.
 */
package com.dornenex.gpscamera;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dornenex.gpscamera.utils.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    /**
     * Builds a single-pointer event at height 10 whose down time equals its event time. Only x
     * changes between calls, so the roller sees a purely horizontal drag.
     */
    private static void drag(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }

    @Test
    public void rollerZoomsAndStopsAtOne() {
        MainActivity activity = TestSupport.startMain().get();
        View roll = activity.findViewById(R.id.roll);
        TextView txtZoom = activity.findViewById(R.id.txtZoom);
        drag(roll, MotionEvent.ACTION_DOWN, 100);
        // A drag of 50 px to the right takes the zoom from 1.0X to 1.5X.
        drag(roll, MotionEvent.ACTION_MOVE, 150);
        assertEquals("1.5X", txtZoom.getText().toString());
        // Moving to 50 is 100 px left of the last point, which at the same rate would give 0.5X.
        // The zoom stops at 1.0X instead.
        drag(roll, MotionEvent.ACTION_MOVE, 50);
        assertEquals("1.0X", txtZoom.getText().toString());
    }

    @Test
    public void flashTogglesWithFlashAndToastsWithout() {
        // The feature is set before the activity starts, so that activity sees a device with a
        // flash.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        MainActivity activity = TestSupport.startMain().get();
        View btnFlash = activity.findViewById(R.id.btnFlash);
        btnFlash.performClick();
        assertTrue(btnFlash.isSelected());
        btnFlash.performClick();
        assertFalse(btnFlash.isSelected());
        // With a flash present, toggling shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        activity = TestSupport.startMain().get();
        btnFlash = activity.findViewById(R.id.btnFlash);
        btnFlash.performClick();
        // Runs pending main-looper work, including any posted toast, before the toast text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(btnFlash.isSelected());
        assertEquals("Sorry, your device doesn't support flash light!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gridToggleIsKeptAcrossResume() {
        ActivityController<MainActivity> controller = TestSupport.startMain();
        MainActivity activity = controller.get();
        View btnGrid = activity.findViewById(R.id.btnGrid);
        View imgGrid = activity.findViewById(R.id.imgGrid);
        // Reads the current shared value instead of assuming a default, because the AppManager
        // singleton can carry state over from earlier tests.
        boolean shown = AppManager.getInstance().showGrid;
        btnGrid.performClick();
        assertEquals(!shown, AppManager.getInstance().showGrid);
        // After pause and resume, the button state and the grid image must follow
        // AppManager.showGrid.
        controller.pause().resume();
        assertEquals(!shown, btnGrid.isSelected());
        // A hidden grid is INVISIBLE, not GONE.
        assertEquals(shown ? View.INVISIBLE : View.VISIBLE, imgGrid.getVisibility());
    }
}
