/*
 * Stand-in for the gpuimage library (jp.co.cyberagent.android.gpuimage): the served 1.4.0 lacks
 * GPUImageView.saveToPictures(String, String, int, listener) and OpenGL never renders under
 * Robolectric. Only the members the app calls; nothing is drawn.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.hardware.Camera;

/**
 * Ties the camera to the view. Here it only starts the camera's preview.
 */
public class GPUImage {

    public GPUImage(Context context) {
    }

    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        camera.startPreview();
    }
}
