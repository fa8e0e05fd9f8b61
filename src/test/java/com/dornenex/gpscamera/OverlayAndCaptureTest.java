/*
 * Robolectric tests of MainActivity's photo overlay and capture flow. They use native graphics, so
 * bitmaps are really drawn and encoded. The first test sets the date and time formats through
 * SharedPreferences, stubs the activity's Geocoder, and checks the coordinate text for each
 * cordType and the address line. The second follows a capture through the storage permission
 * request, a denial and the settings shortcut, a grant, the autofocus pass and the description
 * dialog, to the saved JPEG, the last-photo fields and the gallery thumbnail. It then repeats the
 * capture in landscape without the dialog.
 */
package com.dornenex.gpscamera;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Address;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dornenex.gpscamera.utils.AppManager;
import com.dornenex.gpscamera.utils.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayAndCaptureTest {
    private File folder;
    private MainActivity main;

    @Before
    public void storage() {
        // The pictures folder from TestSupport, where saved photos are counted.
        folder = TestSupport.pictures();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int vis(int id) {
        return main.findViewById(id).getVisibility();
    }

    private static void idle() {
        // idleFor also runs posts delayed by up to one second, not only those that are ready now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** For work that other threads post back (geocoder, image loader). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 100 tries with 50 ms sleeps, about 5 seconds, then asserts the condition once more
        // so a timeout fails the test.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String now(String pattern) {
        // Uses Locale.US so the day and month text matches the overlay.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    private void locate() {
        Location location = new Location("gps");
        location.setLatitude(40.7128);
        location.setLongitude(-73.9857);
        // A bearing of 100° later shows as course E 100°.
        location.setBearing(100);
        main.onLocationChanged(location);
    }

    private void storageAnswer(int result) {
        // Request code 100 with one result. -1 is PERMISSION_DENIED and 0 is PERMISSION_GRANTED.
        main.onRequestPermissionsResult(100, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{result});
    }

    @Test
    public void overlayShowsCoordinatesCourseClockAndAddress() throws Exception {
        // With both format types set to 1, the date shows as dd.MM.yyyy and the time as a 12-hour
        // clock with AM or PM.
        RuntimeEnvironment.getApplication().getSharedPreferences("GPSCamera", 0).edit()
                .putInt("dateFormatType", 1).putInt("timeFormatType", 1).commit();
        main = TestSupport.startMain().get();
        assertEquals(now("dd.MM.yyyy"), text(R.id.txtDate));
        assertTrue(text(R.id.txtTime).matches("\\d\\d:\\d\\d [AP]M"));
        assertEquals(now("EEEE").toUpperCase(Locale.US), text(R.id.txtDayOfWeek));

        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Unnamed Road");
        address.setAdminArea("New York");
        address.setLocality("Manhattan");
        // The shadow Geocoder returns this one address for any lookup.
        shadowOf(ReflectionHelpers.<android.location.Geocoder>getField(main, "geocoder"))
                .setFromLocation(Collections.singletonList(address));
        // For 40.7128, 0.7128 × 60 = 42.768' and 0.768 × 60 = 46.08", giving 40°42'46.080''N in
        // type 0. Type 1 is signed decimal degrees. Type 2 writes degrees and minutes run
        // together, 4042.7680, and pads longitude degrees to three digits: 73.9857 becomes
        // 07359.1420 W.
        String[][] coords = {{"40°42'46.080''N", "73°59'8.520''W"}, {"40.712800°", "-73.985700°"},
                {"4042.7680 N", "07359.1420 W"}};
        for (int type = 0; type < 3; type++) {
            AppManager.getInstance().cordType = type;
            locate();
            assertEquals(coords[type][0], text(R.id.txtLat));
            assertEquals(coords[type][1], text(R.id.txtLng));
            assertEquals(View.VISIBLE, vis(R.id.lblLng));
            assertEquals(View.INVISIBLE, vis(R.id.txtUTM));
        }
        // Minutes under 10 keep their leading zero (Munich).
        Location munich = new Location("gps");
        munich.setLatitude(48.1374);
        munich.setLongitude(11.5755);
        main.onLocationChanged(munich);
        // 0.1374 × 60 = 8.244 minutes, written as 08.2440. Longitude 0.5755 × 60 = 34.53 becomes
        // 01134.5300.
        assertEquals("4808.2440 N", text(R.id.txtLat));
        assertEquals("01134.5300 E", text(R.id.txtLng));
        AppManager.getInstance().cordType = 3;
        locate();
        // The zone is floor((-73.9857 + 180) / 6) + 1 = 18.
        assertEquals("18 N 585674.0628642187E 4507370.601688172N", text(R.id.txtUTM));
        assertEquals(View.VISIBLE, vis(R.id.lblUTM));
        // In UTM mode the UTM label is shown and the latitude text is hidden.
        assertEquals(View.INVISIBLE, vis(R.id.txtLat));
        assertEquals("COURSE E 100° GPS", text(R.id.txtGPSCourse));
        // The address is filled in from work posted back by the geocoder, so the test waits for
        // it.
        await(() -> !text(R.id.txtAddress).isEmpty());
        // The text joins admin area and locality with a comma. The address line does not appear.
        assertEquals("New York, Manhattan", text(R.id.txtAddress));
    }

    @Test
    public void captureAsksForStorageFocusesTakesADescriptionAndSaves() throws Exception {
        main = TestSupport.startMain().get();
        locate();
        // The shadow camera, reached by reflection through the activity's mCamera field.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "mCamera"), "mCameraInstance");
        // An auto-focus camera: capture waits for the focus pass.
        shadowOf(camera.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.getParameters().setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

        main.findViewById(R.id.btnCapture).performClick();
        // The first capture only asks for storage permission.
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // A denial opens the permission panel. Turn-on opens this package's app settings and
        // closes the panel.
        storageAnswer(-1);
        assertEquals(View.VISIBLE, vis(R.id.layPermissionInfo));
        main.findViewById(R.id.btnTurnOn).performClick();
        assertEquals(View.GONE, vis(R.id.layPermissionInfo));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.dornenex.gpscamera", intent.getDataString());
        idle();
        // After the denial, the capture was dropped and no focus was requested.
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());

        main.findViewById(R.id.btnCapture).performClick();
        // Granted both in the shadow application and in the result callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        storageAnswer(0);
        idle();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // No dialog yet, because the description dialog waits for the focus result.
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ArrayList<View> views = new ArrayList<>();
        // Finds the dialog's EditText among the focusable views of its window.
        dialog.getWindow().getDecorView().addFocusables(views, View.FOCUS_DOWN);
        for (View v : views) if (v instanceof EditText) ((EditText) v).setText("Site 7");
        // The positive button saves the photo with the typed description.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        // The name is thirteen digits followed by .jpg.
        assertTrue(saved[0].getName().matches("\\d{13}\\.jpg"));
        // The newest file is at index 0 of FileManager's list.
        assertEquals(saved[0].getPath(), FileManager.getInstance().getPath(0));
        assertEquals("Site 7", text(R.id.txtDesc1));
        assertEquals("40°42'46.080''N", text(R.id.txtLat1));
        assertEquals(now("MM.dd.yyyy"), text(R.id.txtDate1));
        assertTrue(text(R.id.txtTime1).matches("\\d\\d:\\d\\d:\\d\\d"));
        // Grey camera frame with the overlay's lime labels baked in.
        Bitmap jpeg = BitmapFactory.decodeByteArray(Files.readAllBytes(saved[0].toPath()), 0, (int) saved[0].length());
        assertEquals(0xFF404040, jpeg.getPixel(0, 0));
        int lime = 0;
        for (int i = 0; i < jpeg.getWidth() * jpeg.getHeight(); i++) {
            int c = jpeg.getPixel(i % jpeg.getWidth(), i / jpeg.getWidth());
            // A pixel counts as lime when green is above 0xC0 and blue below 0x60. More than 10
            // such pixels shows the labels were drawn into the image.
            if (Color.green(c) > 0xC0 && Color.blue(c) < 0x60) lime++;
        }
        assertTrue(lime > 10);
        // The thumbnail is loaded on another thread and posted back.
        await(() -> ((ImageView) main.findViewById(R.id.imgGallery)).getDrawable() instanceof BitmapDrawable);

        // With the dialog off, a capture saves straight after focus.
        AppManager.getInstance().showDescriptionDialog = false;
        // The device turned to landscape: the landscape layout is drawn and rotated.
        ReflectionHelpers.<OrientationEventListener>getField(main, "myOrientationEventListener").onOrientationChanged(100);
        main.findViewById(R.id.btnCapture).performClick();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        idle();
        // A second file was saved.
        assertEquals(2, folder.list().length);
        assertNotEquals(saved[0].getPath(), FileManager.getInstance().getPath(0));
        // Without the dialog, the description is empty.
        assertEquals("", text(R.id.txtDesc1));
        byte[] bytes = Files.readAllBytes(new File(FileManager.getInstance().getPath(0)).toPath());
        Bitmap land = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The first photo is portrait (width less than height); the landscape one is wider than
        // tall.
        assertTrue(jpeg.getWidth() < jpeg.getHeight() && land.getWidth() > land.getHeight());
    }
}
