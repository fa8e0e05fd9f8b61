/*
 * Draws a red stroked arc that starts at the top of the view and sweeps by how far the heading has
 * moved since a start angle was set. setStartAngle records the start heading and fits the arc's
 * bounds to the view's current size, so it must run after layout. setEndAngle turns each new
 * heading into a signed sweep and redraws.
 */
package com.dornenex.gpscamera.newUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dornenex.gpscamera.utils.AppManager;

public class ArcView extends View {

    private RectF rect;
    private Paint paint;
    private int color;
    private float startAngle, endAngle;

    public ArcView(Context context) {
        super(context);

        init();
    }

    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ArcView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        color = 0xFFFF0000;
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(AppManager.getInstance().pxFromDp(5.2f));
        paint.setColor(color);
        rect = new RectF();
    }

    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
        invalidate();
    }

    public int getColor() {
        return color;
    }

    public float getStartAngle() {
        return startAngle;
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;

        // The inset is 2.6 dp, half the 5.2 dp stroke width. Because the stroke is centred on the
        // path, this keeps it inside the view.
        rect.top    = AppManager.getInstance().pxFromDp(2.6f);
        rect.left   = AppManager.getInstance().pxFromDp(2.6f);
        rect.right  = getWidth() - AppManager.getInstance().pxFromDp(2.6f);
        rect.bottom = getHeight() - AppManager.getInstance().pxFromDp(2.6f);
    }

    public void setEndAngle(float endAngle) {
        // endAngle holds a sweep, not an angle. Start 30 and heading 10 give 20. Start 10 and
        // heading 30 give 340, which becomes -20 below. The result stays within -180 to 180, so
        // the arc takes the shorter way round.
        if(this.startAngle > endAngle) {
            this.endAngle =  this.startAngle - endAngle;
        } else {
            this.endAngle = 360.0f - endAngle + this.startAngle;
        }

        if(this.endAngle > 180.0f)
            this.endAngle -= 360.0f;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 270 is the top in Canvas angles. A positive sweep runs clockwise and a negative one
        // counterclockwise.
        canvas.drawArc(rect,270,endAngle,false,paint);
    }
}
