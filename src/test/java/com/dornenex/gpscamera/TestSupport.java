package com.dornenex.gpscamera;

import android.Manifest;
import android.hardware.Camera;
import android.os.Environment;

import com.dornenex.gpscamera.utils.AppManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Path;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests of the camera screen share: the device (a back camera, the permissions granted)
 * and the settings reloaded from a clean store.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Grants camera and location, gives the device a back camera and reloads the settings. */
    public static void device() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // AppManager is a process-wide singleton: each test starts from the stored defaults.
        AppManager.getInstance().load();
    }

    /**
     * Mounted external storage with both roots in one fixed folder (FileProvider keeps its roots
     * across tests); returns the app's picture folder, emptied.
     */
    public static File pictures() {
        Path root = new File("target/ext").getAbsoluteFile().toPath();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(root);
        ShadowEnvironment.setExternalStoragePublicDirectory(root);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GPSCamera");
        folder.mkdirs();
        for (File f : folder.listFiles()) f.delete();
        return folder;
    }

    /** MainActivity created, started and resumed on the prepared device. */
    public static ActivityController<MainActivity> startMain() {
        device();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }
}
