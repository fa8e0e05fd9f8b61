package com.dornenex.gpscamera.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The zoom roller: evenly spaced vertical marks that move sideways with each setStep, so the
 * roller seems to turn under the finger.
 */
public class RollerView extends View {

    private Paint paint;
    private float spacing;
    private float offset;

    public RollerView(Context context) {
        super(context);

        init();
    }

    public RollerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public RollerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(density);
        spacing = 8 * density;
    }

    /**
     * Moves the marks by dx pixels; the offset wraps at one mark spacing.
     */
    public void setStep(float dx) {
        offset = (offset + dx) % spacing;
        if (offset < 0) offset += spacing;
        invalidate();
    }

    /**
     * Marks are a quarter of the height shorter at each end than the view.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float top = getHeight() / 4f;
        float bottom = getHeight() - top;
        for (float x = offset; x < getWidth(); x += spacing) {
            canvas.drawLine(x, top, x, bottom, paint);
        }
    }
}
