package com.dornenex.gpscamera.utils;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Drives a filter from the exposure seek bar.
 */
public class GPUImageFilterTools {

    /**
     * The seek bar runs from 0 to 100 (android:max="100"). Exposure is progress / 50, so 0 leaves
     * the picture unchanged and 100 brightens it by 2 stops. Filters other than exposure are left
     * alone.
     */
    public static class FilterAdjuster {

        private final GPUImageFilter filter;

        public FilterAdjuster(GPUImageFilter filter) {
            this.filter = filter;
        }

        public void adjust(int progress) {
            if (filter instanceof GPUImageExposureFilter) {
                ((GPUImageExposureFilter) filter).setExposure(progress / 50f);
            }
        }
    }
}
