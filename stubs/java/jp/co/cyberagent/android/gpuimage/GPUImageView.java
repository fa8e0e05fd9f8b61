/*
 * Stand-in for the gpuimage library (jp.co.cyberagent.android.gpuimage): the served 1.4.0 lacks
 * GPUImageView.saveToPictures(String, String, int, listener) and OpenGL never renders under
 * Robolectric. Only the members the app calls; nothing is drawn.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * The preview view. With no OpenGL here, the current frame is a plain dark grey bitmap of the
 * view's size.
 */
public class GPUImageView extends FrameLayout {

    private final GPUImage gpuImage;
    private GPUImageFilter filter;

    public GPUImageView(Context context) {
        super(context);
        gpuImage = new GPUImage(context);
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public void onPause() {
    }

    /**
     * Hands the current frame (at least 1x1) to the listener on the main thread, posted as the
     * real view does after rendering. folder, fileName and degrees are not used: the app saves
     * the file itself.
     */
    public void saveToPictures(String folderName, String fileName, int degrees,
                               final OnPictureSavedListener listener) {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()),
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF404040);
        new Handler(Looper.getMainLooper()).post(() -> listener.onPictureSaved(bitmap));
    }

    public interface OnPictureSavedListener {
        void onPictureSaved(Bitmap bitmap);
    }
}
