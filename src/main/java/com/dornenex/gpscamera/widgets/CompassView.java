/*
 * Hosts the compass overlay: it inflates its own layout, hands the child views to a
 * CompassMagnetic object that drives them, and positions the target line, the horizon image and
 * its own bottom margin once the first layout pass has finished. setControlButtons connects three
 * external toggle buttons to shared flags in AppManager. start, stop, setLocation and setInfoView
 * forward to the same compass object, so the owner starts and stops sensing through this view. The
 * layout code casts the parent's layout params to RelativeLayout.LayoutParams, so the view must
 * sit inside a RelativeLayout.
 */
package com.dornenex.gpscamera.widgets;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dornenex.gpscamera.R;
import com.dornenex.gpscamera.newUtils.CompassMagnetic;
import com.dornenex.gpscamera.utils.AppManager;

public class CompassView extends FrameLayout {

    private View imgTarget;
    private View imgHorizon;
    /**
     * Created once in init and reused by every delegating method; all compass drawing goes through
     * it.
     */
    private CompassMagnetic compass;
    private View layCompass;
    private View laySunMoon;

    public CompassView(Context context) {
        super(context);
        init(context);
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CompassView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Reads back whatever text the compass object last wrote into txtCourse, which it was given
     * through setAzimuthTextView.
     */
    public CharSequence getCourse() {
        return((TextView)findViewById(R.id.txtCourse)).getText();
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.compass_view, this, true);

        imgTarget = findViewById(R.id.imgTarget);
        imgHorizon = findViewById(R.id.imgHorizon);
        layCompass = findViewById(R.id.layCompass);
        laySunMoon = findViewById(R.id.laySunMoon);

        compass = new CompassMagnetic(context);
        compass.setArrowImageView(findViewById(R.id.imgCompass));
        compass.setArcView(findViewById(R.id.arcView));
        compass.setAzimuthTextView(findViewById(R.id.txtCourse));
        compass.setStartAngleViews(findViewById(R.id.layStartHeading), findViewById(R.id.txtStartHeading));
        compass.setSunView(findViewById(R.id.icSun));
        compass.setMoonView(findViewById(R.id.icMoon));

        // Positions depend on measured sizes, which are zero until layout has run, so the work
        // waits for the first global layout and then unregisters itself so it runs only once.
        imgHorizon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    imgHorizon.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    imgHorizon.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // The target spans from the top of layCompass down to the parent's bottom edge:
                // with parent height 1000, getY 400 and layCompass Y 100, the height becomes 500.
                imgTarget.getLayoutParams().height = (int) (((View) getParent()).getHeight() - (getY() + layCompass.getY()) );
                imgTarget.requestLayout();
                // Uses the height from the layout params, because the measured height has not
                // updated yet after requestLayout; with the numbers above Y becomes -400, so the
                // target's top meets the parent's top and its bottom meets layCompass.
                imgTarget.setY(layCompass.getY() - imgTarget.getLayoutParams().height );

                // Places the horizon so its bottom edge sits 12dp below the top of layCompass.
                imgHorizon.setY(layCompass.getY() - imgHorizon.getHeight() + AppManager.getInstance().pxFromDp(12));

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)CompassView.this.getLayoutParams();
                // shift the view down through a negative bottom margin
                float offY = -getHeight()/ 2.0f - (layCompass.getHeight()) * 0.026f;

                offY += AppManager.getInstance().pxFromDp(128);
                params.setMargins(0, 0, 0, (int)(offY));
                CompassView.this.setLayoutParams(params);
            }
        });
    }

    /**
     * Adds or removes the settings panel's height from the current bottom margin, so calls must
     * alternate true and false: with margin -100 and h 80, true gives -180 and false restores
     * -100. The target line is hidden while in map mode.
     */
    public void mapMode(boolean mapView, View laySettings) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
        int bottomMargin = params.bottomMargin;
        int h = laySettings.getHeight();
        params.setMargins(0, 0, 0, bottomMargin + (mapView ? -h :  h));
        setLayoutParams(params);
        imgTarget.setVisibility(mapView ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Each button flips one AppManager flag and mirrors it in its selected state. Sun/moon and
     * compass also apply the stored flag at once; the heading button's selected state is only set
     * on its first click.
     */
    public void setControlButtons(ImageView btnCompass, ImageView btnSunMoon, ImageView btnHeading) {

        //HEADING
        btnHeading.setOnClickListener(v -> {
            AppManager.getInstance().headingStarted = !AppManager.getInstance().headingStarted;
            btnHeading.setSelected(AppManager.getInstance().headingStarted);
            if (AppManager.getInstance().headingStarted)
                compass.startHeading();
            else
                compass.stopHeading();
        });

        // SUN / MOON
        btnSunMoon.setSelected(AppManager.getInstance().showSunMoon);
        laySunMoon.setVisibility(AppManager.getInstance().showSunMoon ? View.VISIBLE : View.INVISIBLE);
        btnSunMoon.setOnClickListener(v -> {
            AppManager.getInstance().showSunMoon = !AppManager.getInstance().showSunMoon;
            btnSunMoon.setSelected(AppManager.getInstance().showSunMoon);
            laySunMoon.setVisibility(AppManager.getInstance().showSunMoon ? View.VISIBLE : View.INVISIBLE);
        });

        // COMPASS
        btnCompass.setSelected(AppManager.getInstance().showCompass);
        // INVISIBLE rather than GONE keeps the space, so the offsets computed in the layout
        // listener stay put.
        layCompass.setVisibility(AppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);
        imgHorizon.setVisibility(AppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);
        btnCompass.setOnClickListener(v -> {
            AppManager.getInstance().showCompass = !AppManager.getInstance().showCompass;
            btnCompass.setSelected(AppManager.getInstance().showCompass);
            layCompass.setVisibility(AppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);
            imgHorizon.setVisibility(AppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);
        });
    }

    public void setInfoView(InfoView infoView) {
        compass.setInfoView(infoView);
    }
    public void start() {
        compass.start();
    }
    public void stop() {
        compass.stop();
    }
    public void setLocation(Location location) {
        compass.setLocation(location);
    }
}
