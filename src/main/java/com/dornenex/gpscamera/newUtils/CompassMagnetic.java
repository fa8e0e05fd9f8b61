/*
 * Turns accelerometer and magnetometer readings into a compass heading in degrees and pushes it to
 * whichever views have been attached through the setters. Each sensor event low-pass filters its
 * vector and derives the azimuth. It optionally adds magnetic declination and normalises the
 * result to 0–360, then animates the arrow, moves the sun and moon markers and rewrites the
 * heading text. startHeading and stopHeading toggle a heading-change arc drawn by ArcView.
 * setLocation computes sun and moon azimuths at most once every ten minutes.
 */
package com.dornenex.gpscamera.newUtils;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornenex.gpscamera.NVApplication;
import com.dornenex.gpscamera.utils.AppManager;
import com.dornenex.gpscamera.utils.UnitConverter;
import com.dornenex.gpscamera.widgets.InfoView;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class CompassMagnetic implements SensorEventListener {
    /* Magnetic Compass */
    private SensorManager sensorManager;
    private Sensor gSensor;
    private Sensor mSensor;
    /**
     * Filtered sensor vectors. Both start at zero, so the first events after start may not yield a
     * rotation matrix and are then skipped.
     */
    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];
    private float azimuth = 0f;
    /**
     * The angle at which the last arrow animation ended. It is carried between events so each
     * animation begins where the previous one stopped.
     */
    private float currentAzimuth = 0f;

    /* Views */
    private TextView azimuthTextView;
    private ImageView arrowImageView;
    private InfoView infoView;
    private ArcView arcView;
    private View sunView, moonView;
    private ConstraintLayout.LayoutParams sunViewLP, moonViewLP;
    private TextView txtStartHeading;
    private View layStartHeading;

    /* Angles */
    private float sunAngle, moonAngle;

    /* Statuses */
    private boolean arcViewVisible = false;
    /**
     * True for ten minutes after a location is accepted, so setLocation ignores further fixes in
     * that time.
     */
    private boolean skipLocation = false;
    /**
     * Set once sun and moon angles have been computed. Until then the markers are not moved.
     */
    private boolean hasLocation = false;



    public CompassMagnetic(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    /**
     * Both sensors report at the game rate. stop removes this listener from every sensor at once.
     */
    public void start() {
        sensorManager.registerListener(this, gSensor, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    private void adjustArrow() {

        // The arc sweep is updated only while a heading measurement is running.
        if(arcView != null) {
            if(arcViewVisible)
                arcView.setEndAngle(azimuth);
        }

        if (arrowImageView == null) {
            return;
        }

        // circleAngle places each marker around its constraint circle relative to the device
        // heading. For example, the sun at 120° with a heading of 90° sits at 30°. Changing the
        // params in place needs requestLayout to take effect. This requires setSunView and
        // setMoonView to have been called.
        if(hasLocation) {
            sunViewLP.circleAngle  = sunAngle - azimuth;
            moonViewLP.circleAngle = moonAngle - azimuth;

            sunView.requestLayout();
            moonView.requestLayout();
        }

        // Negated angles make the arrow turn against the device, which keeps it pointing north.
        // Starting at currentAzimuth continues from where the last animation stopped. Shifting it
        // by a full turn takes the short way across north: 359° to 1° turns 2°, not 358°.
        if (currentAzimuth - azimuth > 180) currentAzimuth -= 360;
        else if (azimuth - currentAzimuth > 180) currentAzimuth += 360;
        RotateAnimation animation = new RotateAnimation(-currentAzimuth, -azimuth, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        currentAzimuth = azimuth;

        animation.setDuration(500);
        animation.setRepeatCount(0);
        // Without fill-after, the arrow would snap back to its layout angle when the 500 ms
        // animation ends. Each new event starts a fresh animation on the arrow.
        animation.setFillAfter(true);

        arrowImageView.startAnimation(animation);

        if(arcViewVisible) {
            // The marker layout turns by start minus heading and the text inside it turns by the
            // opposite, so the digits stay upright. Start 10 and heading 40 give -30 and +30.
            txtStartHeading.setRotation(azimuth - arcView.getStartAngle());
            layStartHeading.setRotation(arcView.getStartAngle() - azimuth);
        }
    }

    private void adjustText() {
        if (azimuthTextView != null) {
            // Casting truncates, so 123.9 shows as 123°. The direction symbol after it is drawn at
            // 90% size.
            String degrees =  String.format(Locale.US, "%d°", (int)azimuth);
            String direction = UnitConverter.headingSymbol((int)azimuth);

            SpannableString headingSymbolText = new SpannableString(degrees + direction);
            headingSymbolText.setSpan(new RelativeSizeSpan(0.9f), degrees.length(), degrees.length() + direction.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            azimuthTextView.setText(headingSymbolText);

            if (infoView != null)
                infoView.setHeading(azimuth);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        synchronized (this) {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Each reading moves the filtered value only 3% towards itself. This smooths
                // jitter at the cost of lag.
                final float alpha = 0.97f;
                mGravity[0] = alpha * mGravity[0] + (1 - alpha) * sensorEvent.values[0];
                mGravity[1] = alpha * mGravity[1] + (1 - alpha) * sensorEvent.values[1];
                mGravity[2] = alpha * mGravity[2] + (1 - alpha) * sensorEvent.values[2];

            }
            if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                final float alpha = 0.97f;

                mGeomagnetic[0] = alpha * mGeomagnetic[0] + (1 - alpha) * sensorEvent.values[0];
                mGeomagnetic[1] = alpha * mGeomagnetic[1] + (1 - alpha) * sensorEvent.values[1];
                mGeomagnetic[2] = alpha * mGeomagnetic[2] + (1 - alpha) * sensorEvent.values[2];
            }

            float[] R = new float[9];
            float[] I = new float[9];
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            // A false result leaves azimuth and every view unchanged for this event.
            if (success) {
                float[] orientation = new float[3];
                SensorManager.getOrientation(R, orientation);

                // orientation contains: azimuth, pitch and roll
                azimuth = (float)Math.toDegrees(orientation[0]);

                // When true north is chosen and a field model exists, declination is added to the
                // magnetic azimuth. Without a model the magnetic value is kept.
                if(AppManager.getInstance().isTrueNorth) {
                    if(AppManager.getInstance().geomagneticField != null) {
                        azimuth += AppManager.getInstance().geomagneticField.getDeclination();
                    }
                }

                // getOrientation yields -180 to 180. Adding 360 before the remainder maps -30 to
                // 330 and leaves 30 at 30, since Java's % keeps the sign of the left operand.
                azimuth = (azimuth+360)%360;

                adjustArrow();
                adjustText();
            }
        }
    }

    public void setStartAngleViews(View layStartHeading, TextView txtStartHeading) {
        this.layStartHeading = layStartHeading;
        this.txtStartHeading = txtStartHeading;
    }

    public void setAzimuthTextView(TextView azimuthTextView) {
        this.azimuthTextView = azimuthTextView;
    }

    public void setInfoView(InfoView infoView) {
        this.infoView = infoView;
    }

    public void setArrowImageView(ImageView arrowImageView) {
        this.arrowImageView = arrowImageView;
    }

    public void setArcView(ArcView arcViewHeading) {
        this.arcView = arcViewHeading;
    }

    public void setSunView(View sunView) {
        this.sunView = sunView;
        this.sunViewLP = (ConstraintLayout.LayoutParams) sunView.getLayoutParams();
    }

    public void setMoonView(View moonView) {
        this.moonView = moonView;
        this.moonViewLP = (ConstraintLayout.LayoutParams) moonView.getLayoutParams();
    }

    /**
     * Requires setStartAngleViews and setArcView first. The current heading becomes the arc's
     * start, which also sizes the arc to the view.
     */
    public void startHeading() {
        txtStartHeading.setText(String.format(Locale.US, "%d", (int)azimuth));

        layStartHeading.setVisibility(View.VISIBLE);

        arcView.setStartAngle(azimuth);
        arcView.setVisibility(View.VISIBLE);

        arcViewVisible = true;
    }

    public void stopHeading() {
        arcViewVisible = false;
        layStartHeading.setVisibility(View.INVISIBLE);
        arcView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // High and medium accuracy count as calibrated, low and unreliable as not. Other statuses,
        // and the accelerometer, send nothing.
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            switch (accuracy) {
                case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                    LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.COMPASS_CALIBRATED));
                    break;
                case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                case SensorManager.SENSOR_STATUS_UNRELIABLE:
                    LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.COMPASS_UNCALIBRATED));
                    break;
            }
        }
    }

    /* Functions for sun and moon */
    public void setLocation(Location location) {
        if(skipLocation || location == null)
            return;

        // The flag is set before the calculation, so a failed calculation also waits the full ten
        // minutes before another attempt.
        skipLocation = true;

        // 600000 ms is ten minutes. The no-argument Handler binds to the calling thread's Looper,
        // so this must run on a thread that has one.
        new Handler().postDelayed(() -> skipLocation = false, 600000L);

        try {
            // Calendar months count from 0, hence +1. Coordinates go in as radians and the
            // azimuths come back converted to degrees by the same factor.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

            SunMoonCalculator sunMoonCalculator = new SunMoonCalculator(
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND),
                    location.getLongitude() * Math.PI / 180, location.getLatitude() * Math.PI / 180);

            // calculates the Sun and Moon positions
            sunMoonCalculator.calcSunAndMoon();

            sunAngle = (float) (sunMoonCalculator.sun.azimuth  * 180 / Math.PI);
            moonAngle = (float)(sunMoonCalculator.moon.azimuth * 180 / Math.PI);
            // hasLocation is set only after both angles exist. An exception leaves the earlier
            // angles and the flag as they were.
            hasLocation = true;
        } catch (Exception ignored) {}

    }
}
