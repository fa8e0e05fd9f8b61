/*
 * Stand-in for the gpuimage library (jp.co.cyberagent.android.gpuimage): the served 1.4.0 lacks
 * GPUImageView.saveToPictures(String, String, int, listener) and OpenGL never renders under
 * Robolectric. Only the members the app calls; nothing is drawn.
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * Applies a 4x4 transform (column-major, as android.opengl.Matrix builds it) to the picture.
 */
public class GPUImageTransformFilter extends GPUImageFilter {

    private float[] transform3D;

    public GPUImageTransformFilter() {
    }

    public void setTransform3D(float[] transform3D) {
        this.transform3D = transform3D;
    }
}
