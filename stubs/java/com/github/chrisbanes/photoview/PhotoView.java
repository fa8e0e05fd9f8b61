/*
 * Stand-in for the PhotoView library (com.github.chrisbanes.photoview.PhotoView): no release in that
 * package is served by the registry, so this plain image view takes its place. It does not zoom.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    public PhotoView(Context context) {
        super(context);
    }
}
