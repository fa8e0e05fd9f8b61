/*
 * Stand-in for the gpuimage library (jp.co.cyberagent.android.gpuimage): the served 1.4.0 lacks
 * GPUImageView.saveToPictures(String, String, int, listener) and OpenGL never renders under
 * Robolectric. Only the members the app calls; nothing is drawn.
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * Base of the filters: passes the picture through unchanged.
 */
public class GPUImageFilter {

    public GPUImageFilter() {
    }
}
