/*
 * Stand-in for the gpuimage library (jp.co.cyberagent.android.gpuimage): the served 1.4.0 lacks
 * GPUImageView.saveToPictures(String, String, int, listener) and OpenGL never renders under
 * Robolectric. Only the members the app calls; nothing is drawn.
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * Exposure in stops: 0 leaves the picture unchanged.
 */
public class GPUImageExposureFilter extends GPUImageFilter {

    private float exposure;

    public GPUImageExposureFilter(float exposure) {
        this.exposure = exposure;
    }

    public void setExposure(float exposure) {
        this.exposure = exposure;
    }
}
