/*
 * Checks the view state of MainActivity in camera and map mode through assertMode. In camera mode
 * assertMode expects the GPUImageView as layRoot's first child; in map mode it expects the map
 * fragment shown and the preview removed. The round trip runs twice, so re-entering map mode after
 * leaving it is covered too.
 */
package com.dornenex.gpscamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/** Map mode round trip: the map button swaps camera for map; map back and the back key undo it. */
@RunWith(RobolectricTestRunner.class)
public class MapModeTest {

    @Test
    public void mapModeRoundTrip() {
        ActivityController<MainActivity> controller = TestSupport.startMain();
        MainActivity a = controller.get();
        assertMode(a, false);
        // The first trip leaves through btnMapBack, the second through the back key.
        for (int trip = 0; trip < 2; trip++) {
            a.findViewById(R.id.btnMap).performClick();
            // Runs work posted by the click before the mode is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertMode(a, true);
            // Paused and resumed in map mode: the camera stays closed.
            controller.pause().resume();
            assertMode(a, true);
            // In map mode the flash button is GONE and the gallery thumbnail is INVISIBLE.
            assertEquals(View.GONE, a.findViewById(R.id.btnFlash).getVisibility());
            assertEquals(View.INVISIBLE, a.findViewById(R.id.imgGallery).getVisibility());
            if (trip == 0) a.findViewById(R.id.btnMapBack).performClick();
            else a.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertMode(a, false);
            // Back in map mode only returns to the camera; it does not finish the activity.
            assertFalse(a.isFinishing());
        }
        // No Play services here: each map tool only asks for the map again.
        a.findViewById(R.id.btnMap).performClick();
        // Clicks every map tool in turn. Afterwards the tools panel must still be VISIBLE.
        for (int id : new int[]{R.id.btnMapMode, R.id.myLocationButton, R.id.btnZoomIn, R.id.btnZoomOut, R.id.btnMapFormat}) {
            a.findViewById(id).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layMapTools).getVisibility());
    }

    private static void assertMode(MainActivity a, boolean map) {
        int tools = map ? View.VISIBLE : View.GONE;
        assertEquals(tools, a.findViewById(R.id.layMapTools).getVisibility());
        assertEquals(tools, a.findViewById(R.id.btnMapBack).getVisibility());
        assertEquals(tools, a.findViewById(R.id.btnMapFormat).getVisibility());
        assertEquals(map ? View.INVISIBLE : View.VISIBLE, a.findViewById(R.id.btnCapture).getVisibility());
        assertEquals(map ? View.GONE : View.VISIBLE, a.findViewById(R.id.layRoller).getVisibility());
        // The map fragment is hidden exactly when the camera is shown.
        assertEquals(!map, a.getSupportFragmentManager().findFragmentById(R.id.map).isHidden());
        ViewGroup root = a.findViewById(R.id.layRoot);
        assertEquals(!map, root.getChildAt(0) instanceof GPUImageView);
        // The preview is never also the second child, so it is not added twice.
        assertFalse(root.getChildAt(1) instanceof GPUImageView);
    }
}
