/*
 * Shows location, weather and sun/moon data in a vertical panel, mixing three sources: Location
 * updates passed to setLocation, a weather helper that calls back through listener, and the device
 * pressure sensor if one exists. setLocation fills the coordinate and altitude fields, recomputes
 * sun and moon rise, transit and set times for the current UTC instant, and asks the helper for
 * fresh weather, which arrives later in weatherUpdated. Displayed units follow the shared
 * AppManager.isMetric flag, which the metric button flips before redrawing. init registers the
 * sensor and weather listeners, and prepareToDestroy must be called to unregister both and drop
 * the activity reference.
 */
package com.dornenex.gpscamera.widgets;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dornenex.gpscamera.MainActivity;
import com.dornenex.gpscamera.R;
import com.dornenex.gpscamera.newUtils.SunMoonCalculator;
import com.dornenex.gpscamera.utils.AppManager;
import com.dornenex.gpscamera.utils.UnitConverter;
import com.dornenex.gpscamera.weather.WeatherCallBack;
import com.dornenex.gpscamera.weather.WeatherInfo;
import com.dornenex.gpscamera.weather.YahooWeatherHelper;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class InfoView extends LinearLayout implements SensorEventListener {

    private TextView txtTemp;
    private TextView txtTempType;
    private TextView txtLow;
    private TextView txtHigh;
    private TextView txtSpeedDir;
    private TextView txtVisibility;
    private TextView txtDensity;
    private TextView txtBarometricPressure;
    private TextView txtAltitude;
    private TextView txtNoInet;
    private View layWeather;
    private MainActivity activity;
    private TextView azimuthTextView;
    private TextView latDmsTextView;
    private TextView lonDmsTextView;
    private TextView latDTextView;
    private TextView lonDTextView;
    private TextView latDmTextView;
    private TextView lonDmTextView;
    private Location location;
    private SensorManager mSensorManager;
    /**
     * True only when a default pressure sensor was found and registered; while true the sensor
     * alone writes txtBarometricPressure and weather pressure is ignored.
     */
    private boolean hadPressureSensor = false;
    /**
     * 24-hour "HH:mm" pattern shared by all six sun and moon time fields.
     */
    public static final DateTimeFormatter TIME_FORMATTER = DateTimeFormat.forPattern("HH:mm");

    /**
     * Callbacks from the weather helper; both run against the text views found in init.
     */
    WeatherCallBack listener = new WeatherCallBack() {
        @Override
        public void updateFailed(WeatherInfo weatherInfo, boolean noInternet) {
            // Shows the offline message only while layWeather is still INVISIBLE, so weather
            // already on screen is not replaced by an error.
            if (weatherInfo == null && noInternet && layWeather.getVisibility() == INVISIBLE) {
                txtNoInet.setText("No Internet Connection");
                txtNoInet.setTextColor(Color.RED);
                txtNoInet.setVisibility(VISIBLE);
            }
        }
        @Override
        public void weatherUpdated(WeatherInfo info) {
            if (!hadPressureSensor) {
                // A missing or empty pressure string falls through to "N/A"; a non-numeric one in
                // the imperial branch throws inside the try and also ends as "N/A".
                if (info.atmospherePressure != null && info.atmospherePressure.length() > 0) {
                    try {
                        String num;
                        String res;
                        if (AppManager.getInstance().isMetric) {
                            num = info.atmospherePressure;
                            res = num + " mbar";
                        }
                        else {
                            double val = UnitConverter.millibarsToInchesOfMercury(Double.parseDouble(info.atmospherePressure));
                            num = String.format(Locale.US, "%.3f", val);
                            res = num + " in";
                        }
                        SpannableString ss = new SpannableString(res);
                        // The span starts at the end of the number, so only the unit suffix is
                        // shrunk: "1013" becomes "1013 mbar", and the span covers characters 4 to
                        // 9.
                        ss.setSpan(new RelativeSizeSpan(0.764f), num.length(), res.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        txtBarometricPressure.setText(ss);
                    } catch (Exception e) {
                        txtBarometricPressure.setText("N/A");
                        e.printStackTrace();
                    }
                }
                else {
                    txtBarometricPressure.setText("N/A");
                }
            }
            layWeather.setVisibility(VISIBLE);
            txtNoInet.setVisibility(GONE);
            if (AppManager.getInstance().isMetric) {
                txtTempType.setText("C");
                try {
                    // The weather temperatures are treated as Fahrenheit and converted here; if
                    // conditionTemp fails to parse, the low and high fields are not updated
                    // either.
                    txtTemp.setText(String.format(Locale.US, "%d", UnitConverter.fahrenheitToCelsius(Integer.parseInt(info.conditionTemp))));
                    // Only forecastLow is checked; forecastHigh is assumed present whenever
                    // forecastLow is.
                    if (TextUtils.isEmpty(info.forecastLow)) { // if yahoo doesn't send low and high temps
                        txtLow.setVisibility(GONE);
                        txtHigh.setVisibility(GONE);
                    }
                    else {
                        txtLow.setVisibility(VISIBLE);
                        txtHigh.setVisibility(VISIBLE);
                        txtLow.setText(String.format(Locale.US, "L %d°", UnitConverter.fahrenheitToCelsius(Integer.parseInt(info.forecastLow))));
                        txtHigh.setText(String.format(Locale.US, "H %d°", UnitConverter.fahrenheitToCelsius(Integer.parseInt(info.forecastHigh))));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                txtTempType.setText("F");
                // The imperial branch shows the received strings as they are, without parsing, so
                // it cannot throw here.
                txtTemp.setText(String.format(Locale.US, "%s", info.conditionTemp));
                if (TextUtils.isEmpty(info.forecastLow)) { // if yahoo doesn't send low and high temps
                    txtLow.setVisibility(GONE);
                    txtHigh.setVisibility(GONE);
                }
                else {
                    txtLow.setVisibility(VISIBLE);
                    txtHigh.setVisibility(VISIBLE);
                    txtLow.setText(String.format(Locale.US, "L %s°", info.forecastLow));
                    txtHigh.setText(String.format(Locale.US, "H %s°", info.forecastHigh));
                }
            }

            // Parse failures are logged: the metric branch in its inner catch, the imperial branch
            // in this outer one.
            try {
                if (AppManager.getInstance().isMetric) {
                    try {
                        SpannableString ss = new SpannableString(String.format(Locale.US, "%.0f km/h", UnitConverter.mphToKmh(Double.parseDouble(info.windSpeed))));
                        // Shrinks the last four characters, "km/h"; the visibility line below
                        // shrinks the last two, "km".
                        ss.setSpan(new RelativeSizeSpan(0.61f), ss.length()-4, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        txtSpeedDir.setText(ss);
                        ss = new SpannableString(String.format(Locale.US, "%.0f km", UnitConverter.milTokm(Float.parseFloat(info.atmosphereVisibility))));
                        ss.setSpan(new RelativeSizeSpan(0.61f), ss.length()-2, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        txtVisibility.setText(ss);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Shrinks the three-letter suffixes "mph" and "mil"; a wind parse failure also
                    // leaves visibility unchanged.
                    SpannableString ss = new SpannableString(String.format(Locale.US, "%.0f mph", Double.parseDouble(info.windSpeed)));
                    ss.setSpan(new RelativeSizeSpan(0.61f), ss.length()-3, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    txtSpeedDir.setText(ss);
                    ss = new SpannableString(String.format(Locale.US, "%.0f mil", Double.parseDouble(info.atmosphereVisibility)));
                    ss.setSpan(new RelativeSizeSpan(0.61f), ss.length()-3, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    txtVisibility.setText(ss);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public InfoView(Context context) {
        super(context);
        init(context);
    }

    public InfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
        // Right padding of 16dp, converted to pixels by AppManager, with children aligned to the
        // end edge.
        setPadding(0, 0, (int)AppManager.getInstance().pxFromDp(16), 0);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dialog_info, this, true);

        latDmsTextView = findViewById(R.id.latDmsTextView);
        lonDmsTextView = findViewById(R.id.lonDmsTextView);
        latDTextView = findViewById(R.id.latDTextView);
        lonDTextView = findViewById(R.id.lonDTextView);
        latDmTextView = findViewById(R.id.latDmTextView);
        lonDmTextView = findViewById(R.id.lonDmTextView);
        azimuthTextView = findViewById(R.id.azimuthTextView);

        layWeather = findViewById(R.id.layWeather);
        txtNoInet = findViewById(R.id.txtNoInet);
        txtTemp = findViewById(R.id.txtTemp);
        txtTempType = findViewById(R.id.txtTempType);
        txtHigh = findViewById(R.id.txtHigh);
        txtLow = findViewById(R.id.txtLow);
        txtSpeedDir = findViewById(R.id.txtSpeedDir);
        txtVisibility = findViewById(R.id.txtVisibility);
        txtDensity = findViewById(R.id.txtDensity);
        txtBarometricPressure = findViewById(R.id.txtBarometricPressure);
        txtAltitude = findViewById(R.id.txtAlt);

        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Pressure readings arrive at UI rate through onSensorChanged; devices without the sensor
        // keep hadPressureSensor false and rely on weather data.
        if (mSensorManager != null) {
            Sensor barometricSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            if (barometricSensor != null) {
                hadPressureSensor = true;
                mSensorManager.registerListener(this, barometricSensor, SensorManager.SENSOR_DELAY_UI);
            }
        }

        // Paired with removeWeatherListener in prepareToDestroy.
        YahooWeatherHelper.getInstance().addWeatherListener(listener);

        // The selected state is the inverse of isMetric, so the button appears selected in
        // imperial mode.
        findViewById(R.id.btnMetric).setSelected(!AppManager.getInstance().isMetric);
        findViewById(R.id.btnMetric).setOnClickListener(view -> {
            AppManager.getInstance().isMetric = !AppManager.getInstance().isMetric;
            view.setSelected(!AppManager.getInstance().isMetric);
            // Redraws altitude in the new unit and requests weather again; sensor pressure
            // switches units on the next sensor event.
            setLocation(location);
        });
        // Both share buttons call into the activity, which must have been set through setActivity
        // before any click.
        findViewById(R.id.btnSms).setOnClickListener(view -> {
            activity.btnSMS_Click();
        });
        findViewById(R.id.btnShare).setOnClickListener(view -> {
            activity.btnShare_Click();
        });
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }
    public void setHeading(float azimuth) {
        // The int cast truncates toward zero, so 359.8 is shown as "359°".
        azimuthTextView.setText(String.format(Locale.US, "%d°", (int) azimuth));
    }
    /**
     * Undoes the registrations made in init.
     */
    public void prepareToDestroy() {
        activity = null;
        YahooWeatherHelper.getInstance().removeWeatherListener(listener);
        if (mSensorManager != null)
            mSensorManager.unregisterListener(this);
    }
    public void setLocation(Location location) {
        // Stored so the metric toggle can redraw with the last known location; a null location
        // leaves placeholders and skips the sun/moon update.
        this.location = location;
        updateCoordinates(location);
        updateInfoLayout(location);
        YahooWeatherHelper.getInstance().updateWeather(location);
    }
    private void updateCoordinates(Location location) {
        if (location == null) {
            latDmsTextView.setText("--:--");
            lonDmsTextView.setText("--:--");
            latDTextView.setText("--:--");
            lonDTextView.setText("--:--");
            latDmTextView.setText("--:--");
            lonDmTextView.setText("--:--");
        } else {
            latDmsTextView.setText(UnitConverter.convertLatitudeToDMS(location.getLatitude()));
            lonDmsTextView.setText(UnitConverter.convertLongitudeToDMS(location.getLongitude()));
            // Plain decimal degrees with six fractional digits, for example 48.858400°.
            latDTextView.setText(String.format(Locale.US, "%f°", location.getLatitude()));
            lonDTextView.setText(String.format(Locale.US, "%f°", location.getLongitude()));
            latDmTextView.setText(UnitConverter.convertCoordinateToDMM(location.getLatitude()));
            lonDmTextView.setText(UnitConverter.convertCoordinateToDMM(location.getLongitude()));
            double alt = location.getAltitude();
            if (AppManager.getInstance().isMetric) {
                SpannableString ss = new SpannableString(String.format(Locale.US, "%.1f M", alt));
                // Shrinks the unit letter "M"; the imperial branch shrinks the two letters "FT".
                ss.setSpan(new RelativeSizeSpan(0.61f), ss.length() - 1, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                txtAltitude.setText(ss);
            } else {
                SpannableString ss = new SpannableString(String.format(Locale.US, "%.1f FT", UnitConverter.meterToFeet(alt)));
                ss.setSpan(new RelativeSizeSpan(0.61f), ss.length() - 2, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                txtAltitude.setText(ss);
            }
            String density;
            // Altitude is in metres in both unit modes: 4000 m gives "LOW", and 6000 m gives "VERY
            // LOW".
            if (alt >= 5500)
                density = "VERY LOW";
            else if (alt >= 3300)
                density = "LOW";
            else
                density = "IN NORM"; // below 3300 m
            txtDensity.setText(density);
        }
    }
    private void updateInfoLayout(Location location) {
        if (location == null)
            return;

        // Sun and moon events are computed for the current instant in UTC and its date fields.
        DateTime utcTime = DateTime.now(DateTimeZone.UTC);
        int year = utcTime.getYear();
        int month = utcTime.getMonthOfYear();
        int day = utcTime.getDayOfMonth();
        int hour = utcTime.getHourOfDay();
        int minute = utcTime.getMinuteOfHour();
        int second = utcTime.getSecondOfMinute();

        // SunMoonCalculator works in radians
        double longitude = location.getLongitude() * (Math.PI / 180);
        double latitude = location.getLatitude() * (Math.PI / 180);

        try {
            SunMoonCalculator sunMoonCalculator = new SunMoonCalculator(year, month, day,hour, minute, second, longitude, latitude);
            sunMoonCalculator.calcSunAndMoon();

            // getDate returns year, month, day, hour, minute and second in that order, which is
            // the order getDateTimeGmt reads.
            int[] sunRiseDate = SunMoonCalculator.getDate(sunMoonCalculator.sun.rise);
            int[] sunTransitDate = SunMoonCalculator.getDate(sunMoonCalculator.sun.transit);
            int[] sunSetDate = SunMoonCalculator.getDate(sunMoonCalculator.sun.set);
            int[] moonRiseDate = SunMoonCalculator.getDate(sunMoonCalculator.moon.rise);
            int[] moonTransitDate = SunMoonCalculator.getDate(sunMoonCalculator.moon.transit);
            int[] moonSetDate = SunMoonCalculator.getDate(sunMoonCalculator.moon.set);

            TextView txtSunRise = findViewById(R.id.txtSunRise);
            TextView txtSunTop = findViewById(R.id.txtSunTop);
            TextView txtSunSet = findViewById(R.id.txtSunSet);
            TextView txtMoonRise = findViewById(R.id.txtMoonRise);
            TextView txtMoonTop = findViewById(R.id.txtMoonTop);
            TextView txtMoonSet = findViewById(R.id.txtMoonSet);

            DateTime dateTime;
            DateTime dateTimeLocal;

            // Each event is shown twice, local time over UTC; the "Top" fields hold the transit
            // times.
            dateTime = getDateTimeGmt(sunRiseDate);
            dateTimeLocal = getDateTimeLocal(dateTime);
            txtSunRise.setText(String.format("%s LOC\n%s GMT", dateTimeLocal.toString(TIME_FORMATTER), dateTime.toString(TIME_FORMATTER)));

            dateTime = getDateTimeGmt(sunSetDate);
            dateTimeLocal = getDateTimeLocal(dateTime);
            txtSunSet.setText(String.format("%s LOC\n%s GMT", dateTimeLocal.toString(TIME_FORMATTER), dateTime.toString(TIME_FORMATTER)));

            dateTime = getDateTimeGmt(sunTransitDate);
            dateTimeLocal = getDateTimeLocal(dateTime);
            txtSunTop.setText(String.format("%s LOC\n%s GMT", dateTimeLocal.toString(TIME_FORMATTER), dateTime.toString(TIME_FORMATTER)));

            dateTime = getDateTimeGmt(moonRiseDate);
            dateTimeLocal = getDateTimeLocal(dateTime);
            txtMoonRise.setText(String.format("%s LOC\n%s GMT", dateTimeLocal.toString(TIME_FORMATTER), dateTime.toString(TIME_FORMATTER)));

            dateTime = getDateTimeGmt(moonSetDate);
            dateTimeLocal = getDateTimeLocal(dateTime);
            txtMoonSet.setText(String.format("%s LOC\n%s GMT", dateTimeLocal.toString(TIME_FORMATTER), dateTime.toString(TIME_FORMATTER)));

            dateTime = getDateTimeGmt(moonTransitDate);
            dateTimeLocal = getDateTimeLocal(dateTime);
            txtMoonTop.setText(String.format("%s LOC\n%s GMT", dateTimeLocal.toString(TIME_FORMATTER), dateTime.toString(TIME_FORMATTER)));

        } catch(Exception e){
            // Any failure is logged to Crashlytics and the six time fields keep their earlier
            // text.
            FirebaseCrashlytics.getInstance().log(e.getLocalizedMessage());
        }
    }

    /**
     * Builds a UTC DateTime from the six fields, with milliseconds fixed at zero.
     */
    private DateTime getDateTimeGmt(int[] dt) {
        return new DateTime(dt[0], dt[1], dt[2], dt[3], dt[4], dt[5], 0, DateTimeZone.UTC);
    }
    private DateTime getDateTimeLocal(DateTime dateTime) {
        // Same instant, moved into Joda's default zone: 06:00 GMT in a UTC+2 zone becomes 08:00.
        return new DateTime(dateTime.getMillis());
    }


    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // The sensor reports hPa, which equals mbar, so metric mode prints the raw value, such as
        // 1013.250 mbar, while imperial mode converts it to inches of mercury.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_PRESSURE) {
            float[] values = sensorEvent.values;
            String num;
            String res;
            if (AppManager.getInstance().isMetric) {
                num =  String.format(Locale.US, "%.3f", values[0]);
                res = num + " mbar";
            }
            else {
                double val = UnitConverter.millibarsToInchesOfMercury(values[0]);
                num =  String.format(Locale.US, "%.3f", val);
                res = num + " in";
            }
            SpannableString ss = new SpannableString(res);
            // Shrinks only the unit suffix after the number, as in weatherUpdated.
            ss.setSpan(new RelativeSizeSpan(0.764f), num.length(), res.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtBarometricPressure.setText(ss);
        }
    }

    /**
     * Accuracy changes are not used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
