package com.dornenex.gpscamera.utils;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Tints the picture in one colour: intensity 0 leaves it as it is, 1 is fully monochrome in color
 * (RGBA, 0 to 1 each). The GPU stand-in draws nothing, so the values are only kept.
 */
public class GPUImageMonochromeFilter extends GPUImageFilter {

    private float intensity;
    private float[] color;

    public GPUImageMonochromeFilter(float intensity, float[] color) {
        this.intensity = intensity;
        this.color = color;
    }
}
