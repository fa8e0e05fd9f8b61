/*
 * Stand-in for the gpuimage library (jp.co.cyberagent.android.gpuimage): the served 1.4.0 lacks
 * GPUImageView.saveToPictures(String, String, int, listener) and OpenGL never renders under
 * Robolectric. Only the members the app calls; nothing is drawn.
 */
package jp.co.cyberagent.android.gpuimage;

import java.util.List;

/**
 * Runs its filters one after another, in list order.
 */
public class GPUImageFilterGroup extends GPUImageFilter {

    private final List<GPUImageFilter> filters;

    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        this.filters = filters;
    }
}
