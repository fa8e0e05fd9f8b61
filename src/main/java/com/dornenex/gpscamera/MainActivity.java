/*
 * Runs the single screen of a GPS camera app: a live camera preview with exposure, zoom and focus
 * controls, a clock and location overlay, and a switchable map mode. The camera feeds a
 * GPUImageView through CameraLoader, and a filter group applies exposure and digital scaling.
 * Fused location fixes go through onLocationChanged into updateLocationUI, which refreshes the
 * coordinates, compass, map and geocoded address. On capture the rendered frame is copied into an
 * off-screen portrait or landscape layout with the overlay texts, that layout is drawn to a
 * bitmap, and the bitmap is saved to the Pictures folder and registered with MediaStore.
 * Interstitial ads, compass-calibration broadcasts and the map fragment's visibility are tied to
 * the camera lifecycle in onResume, onPause and the map buttons.
 */
package com.dornenex.gpscamera;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dornenex.gpscamera.utils.AppManager;
import com.dornenex.gpscamera.utils.CameraHelper;
import com.dornenex.gpscamera.utils.CoordinateConverter;
import com.dornenex.gpscamera.utils.FileManager;
import com.dornenex.gpscamera.utils.GPUImageFilterTools;
import com.dornenex.gpscamera.utils.GPUImageMonochromeFilter;
import com.dornenex.gpscamera.utils.UnitConverter;
import com.dornenex.gpscamera.widgets.CompassView;
import com.dornenex.gpscamera.widgets.InfoView;
import com.dornenex.gpscamera.widgets.RollerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Also listens for the exposure SeekBar and handles shared button clicks; onClick dispatches by
 * view id for capture, flash, refresh, camera switch and gallery.
 */
public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    /**
     * Type codes accepted by getOutputMediaFile; any other value makes it return null.
     */
    public final static int MEDIA_TYPE_IMAGE = 1;
    public final static int MEDIA_TYPE_VIDEO = 2;

    /**
     * Minimum gap in milliseconds between two interstitials, compared against lastAdShown in
     * showInterstitial.
     */
    private final static long AD_INTERVAL = 40000;
    /**
     * The fused provider may deliver fixes as often as every 5 seconds, while 10 seconds is the
     * requested normal interval.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    /**
     * Request code passed to startResolutionForResult and matched in onActivityResult to resume
     * location updates after the user accepts the settings dialog.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;
    protected static final String TAG = "NarKira";
    /**
     * After the calibration overlay is closed, uncalibrated broadcasts are ignored for this many
     * milliseconds (30 s) by openCalibrationView.
     */
    private final static int CALIBRATION_CHECK_DELAY = 30000;

    private FusedLocationProviderClient mFusedLocationClient;
    private GoogleMap mMap;

    private CompassView    compassView;
    private SeekBar        seekBarExposure;
    private ImageView      imgFocus;
    private ImageView      btnFlash;
    private ImageView      btnCapture;
    private ImageView      btnSwitchCamera;
    private ImageView      btnGrid;
    private ImageView      imgGrid;
    private ImageView      btnRefresh;
    private TextView       lblLat;
    private TextView       lblLng;
    private TextView       lblUTM;
    private TextView       txtUTM;
    private TextView       txtLat;
    private TextView       txtLng;
    private TextView       txtGPSCourse;
    private TextView       txtDayOfWeek;
    private TextView       txtTime;
    private TextView       txtDate;
    private TextView       txtAddress;

    private RelativeLayout layRoot;
    private View layLand;
    private View layLandInfo;
    private View layPort;
    private ImageView imgPort;
    private ImageView imgLand;
    private View layInfo;
    private View layCalibration;

    private TextView txtUTM1;
    private TextView txtLat1;
    private TextView txtLng1;
    private TextView txtDayOfWeek1;
    private TextView txtTime1;
    private TextView txtDate1;
    private TextView txtAddress1, txtAlt1;
    private TextView txtDesc1;
    private TextView txtCourse1;
    private TextView txtGPSCourse1;
    private TextView lblUTM1;
    private TextView lblLat1;
    private TextView lblLng1;

    private TextView txtUTM2;
    private TextView txtLat2;
    private TextView txtLng2;
    private TextView txtDayOfWeek2;
    private TextView txtTime2;
    private TextView txtDate2;
    private TextView txtAddress2, txtAlt2;
    private TextView txtDesc2;
    private TextView txtCourse2;
    private TextView txtGPSCourse2;
    private TextView lblUTM2;
    private TextView lblLat2;
    private TextView lblLng2;

    private ImageView      imgGallery;

    private View viewAnim;
    private InfoView infoView;
    private TextView txtZoom;
    private RollerView roller;
    /**
     * Last x position seen by the zoom roller's touch listener; each move reports only the
     * distance since the previous event.
     */
    private float startX;

    private Handler handler;

    private View     btnMapBack;
    private boolean  hasFlash;
    private boolean  isFlashOn;

    /**
     * Pixel size of the display at creation, used to size and place the landscape capture layout.
     */
    private int screenWidth, screenHeight;

    /**
     * Patterns are replaced in onResume from the app settings, so these defaults only apply until
     * the first resume.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yyyy", Locale.US);
    private final SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.US);

    /**
     * Latest fix from the fused provider, or the map's own location as a fallback; null until the
     * first fix arrives.
     */
    protected Location mCurrentLocation;
    private Geocoder geocoder;

    protected LocationRequest mLocationRequest;
    /**
     * Set only after requestLocationUpdates succeeds and cleared after removal succeeds, so
     * startLocationUpdates does not register the callback twice.
     */
    protected Boolean mRequestingLocationUpdates = false;

    private InterstitialAd mInterstitialAd;

    private View layMapTools;
    private SupportMapFragment mapFragment;
    private ImageView btn3D;
    private View layRoller;
    /**
     * Becomes true once a fix has been used to center a map that exists; until then each fix tries
     * centering again.
     */
    private boolean isMapCentered = false;
    /**
     * Every batch of fused updates is reduced to its newest location and passed into the same path
     * as the last-known-location lookup.
     */
    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            onLocationChanged(locationResult.getLastLocation());
        }
    };
    private OrientationEventListener myOrientationEventListener;
    /**
     * Time the calibration overlay was last hidden, used to throttle openCalibrationView.
     */
    private long calibrationDialogCloseTime = 0;

    private CameraLoader mCamera;
    private CameraHelper mCameraHelper;
    private GPUImageView mGPUImageView;
    /**
     * currentZoom is the overall zoom the user asked for, from 1 to TOTAL_ZOOM, while currentScale
     * is the part applied digitally by scaleFilter after hardware zoom.
     */
    private float currentZoom = 1;
    private float currentScale = 1;
    /**
     * Upper bound for the roller zoom; zoomIn clamps currentZoom to the range 1 through 20.
     */
    private static final float TOTAL_ZOOM = 20f;
    private GPUImageFilter mFilter;
    private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;

    /**
     * Both filters are recreated by setFilter each time the camera opens; mFilterAdjuster always
     * points at the current exposureFilter.
     */
    private GPUImageExposureFilter exposureFilter;
    private GPUImageTransformFilter scaleFilter;

    @SuppressLint("ClickableViewAccessibility")
    public void initScreenSize(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    /**
     * Switches the UI to map mode: it hides the capture controls and the roller, shows the map
     * tools and map fragment, closes the camera because no preview is shown, and may show an
     * interstitial.
     */
    public void btnMap_Click(View view) {
        btnFlash.setVisibility(View.GONE);
        btnCapture.setVisibility(View.INVISIBLE);
        imgGallery.setVisibility(View.INVISIBLE);
        layRoller.setVisibility(View.GONE);

        layMapTools.setVisibility(View.VISIBLE);
        btnMapBack.setVisibility(View.VISIBLE);
        btn3D.setVisibility(View.VISIBLE);
        // The grid overlay uses a different drawable over the map than over the preview.
        imgGrid.setImageResource(R.drawable.img_grid_map);
        compassView.mapMode(true, layRoller);

        showMapFragment();

        closeCamera();
        showInterstitial();
    }

    /**
     * Undoes btnMap_Click: it restores the camera controls, hides the map and reopens the camera,
     * which recreates the GPUImageView and its filters.
     */
    public void btnMapBack_Click(View view) {
        btnFlash.setVisibility(View.VISIBLE);
        btnCapture.setVisibility(View.VISIBLE);
        imgGallery.setVisibility(View.VISIBLE);
        layRoller.setVisibility(View.VISIBLE);

        layMapTools.setVisibility(View.GONE);
        btnMapBack.setVisibility(View.GONE);
        btn3D.setVisibility(View.GONE);
        imgGrid.setImageResource(R.drawable.img_grid);
        compassView.mapMode(false, layRoller);

        // btnMapBack's visibility is also how onResume and onBackPressed detect map mode, so it
        // must stay in step with the fragment.
        hideMapFragment();

        openCamera();
        showInterstitial();
    }

    private void hideMapFragment(){
        // Fragment commits can throw, for example after the state has been saved; the error is
        // printed and the map visibility stays as it was.
        try {
            getSupportFragmentManager().beginTransaction().hide(mapFragment).commit();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    private void showMapFragment(){
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Fades the map in and out instead of showing it abruptly.
            ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            ft.show(mapFragment).commit();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Finds the map fragment, hides it right away so the camera is shown first, and sets up the
     * GoogleMap asynchronously; mMap stays null until the callback runs, which is why callers
     * retry through getMap when it is null.
     */
    private void getMap() {
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        hideMapFragment();
        //noinspection ConstantConditions
        mapFragment.getMapAsync(googleMap -> {
            mMap = googleMap;
            mMap.getUiSettings().setCompassEnabled(true);
            mMap.getUiSettings().setRotateGesturesEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setTiltGesturesEnabled(false);

            // Restores the last map type chosen, which setMapType stores in AppManager.
            int mapType = AppManager.getInstance().mapTypeId;
            setMapType(mapType);

            // The blue my-location layer needs fine or coarse location permission; without either
            // the map works but shows no own position.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
            ) {
                return;
            }
            mMap.setMyLocationEnabled(true);
        });
    }

    /**
     * Index of the current map type in the popup menu, kept in step with setMapType so the current
     * entry can be highlighted.
     */
    private int popUpPos = 0;
    /**
     * Opens the map type popup; if the map is not ready yet it only starts loading it, so the user
     * has to tap again.
     */
    private void changeMapType(View btnMapMode) {
        if (mMap == null) {
            getMap();
            return;
        }

        ContextThemeWrapper wrapper = new ContextThemeWrapper(MainActivity.this, R.style.popupMenuStyle);
        PopupMenu popupMenu = new PopupMenu(wrapper, btnMapMode);
        popupMenu.inflate(R.menu.map_menu);

        // Colors the title of the currently selected menu item so the active map type stands out.
        SpannableString spanString = new SpannableString(popupMenu.getMenu().getItem(popUpPos).getTitle());
        spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#aeff00")), 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        popupMenu.getMenu().getItem(popUpPos).setTitle(spanString);

        popupMenu.setOnMenuItemClickListener(menuItem -> {
            setMapType(menuItem.getItemId());
            return true;
        });

        popupMenu.show();
    }
    /**
     * Stores the chosen menu id as the saved map type and applies it; the styled variants use the
     * normal map type plus a JSON style from raw resources. An unknown id changes nothing on the
     * map but is still saved.
     */
    private void setMapType(int id) {
        AppManager.getInstance().mapTypeId = id;

        try {
            if (id == R.id.standard) {
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.standard_map));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 0;
            } else if (id == R.id.satellite) {
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                popUpPos = 1;
            } else if (id == R.id.terrain) {
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                popUpPos = 2;
            } else if (id == R.id.hybrid) {
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                popUpPos = 3;
            }
            else if (id == R.id.aubergine) {
                    mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.aubergine_map));
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 4;
            } else if (id == R.id.night) {
                    mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.night_map));
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 5;
            } else if (id == R.id.dark) {
                    mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.dark_map));
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 6;
            } else if (id == R.id.retro) {
                    mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.retro_map));
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 7;
            } else if (id == R.id.silver) {
                    mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.silver_map));
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 8;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Looks up the map tool views and wires their buttons; the zoom, 3D and mode buttons first
     * check mMap and trigger getMap when it is still loading.
     */
    private void configMapTools() {
        btnMapBack = findViewById(R.id.btnMapBack);
        btn3D = findViewById(R.id.btnMapFormat);
        layMapTools = findViewById(R.id.layMapTools);
        layRoller = findViewById(R.id.layRoller);

        findViewById(R.id.btnMapMode).setOnClickListener(v -> {
            showInterstitial();
            changeMapType(v);
        });

        // Re-checks the location settings, which may show the system dialog, before centering on
        // the current position.
        findViewById(R.id.myLocationButton).setOnClickListener(v -> {
            checkSettingsForLocationServices();
            showInterstitial();
            centerMap();
        });

        findViewById(R.id.btnZoomIn).setOnClickListener(v -> {
            try {
                if (mMap == null) {
                    getMap();
                    return;
                }
                mMap.animateCamera(CameraUpdateFactory.zoomIn());
            } catch (Exception e){
                e.printStackTrace();
            }
            showInterstitial();
        });
        findViewById(R.id.btnZoomOut).setOnClickListener(v -> {
            try {
                if (mMap == null) {
                    getMap();
                    return;
                }
                mMap.animateCamera(CameraUpdateFactory.zoomOut());
            } catch (Exception e){
                e.printStackTrace();
            }
            showInterstitial();
        });

        // Toggles between a tilted 3D view and a flat view at zoom 15, keeping the current target
        // so the map does not jump.
        btn3D.setOnClickListener(view -> {
            GoogleMap map = mMap;
            if (map == null) {
                getMap();
                return;
            }

            btn3D.setSelected(!btn3D.isSelected());
            if (btn3D.isSelected()) {
                goto3D(map.getCameraPosition().target);
            } else {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(map.getCameraPosition().target)
                        .zoom(15)
                        .tilt(0)
                        .build();
                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        });
    }
    /**
     * Forces the normal map type and animates to zoom 17 with a 67.5 degree tilt around the given
     * point.
     */
    private void goto3D(LatLng latLng) {
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(17)
                .tilt(67.5f)        // viewing angle
                .build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Moves the map to the current fix at zoom 15, or into the 3D view if that toggle is on. If
     * there is no fix and the map has no location either, the null location throws, the exception
     * is printed and the map stays put.
     */
    private void centerMap() {
        GoogleMap map = mMap;
        if (map == null) {
            getMap();
            return;
        }
        try {
            if (mCurrentLocation == null)
                mCurrentLocation = map.getMyLocation();
            LatLng latLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
            if (btn3D.isSelected())
                goto3D(latLng);
            else map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        initScreenSize();

        // If an ad was already shown in this run, the 40 s interval counts from now, so no
        // interstitial appears right away.
        if (AppManager.getInstance().isAdShowed) lastAdShown = System.currentTimeMillis();

        // Map setup is wrapped so a failure in Maps initialization leaves the camera part usable.
        try {
            MapsInitializer.initialize(this);
            getMap();
            configMapTools();
        } catch (Exception e){
            e.printStackTrace();
        }

        findViewById(R.id.btnCloseCalibration).setOnClickListener(v -> closeCalibrationView());

        layCalibration = findViewById(R.id.layCalibration);
        layInfo = findViewById(R.id.layPermissionInfo);
        viewAnim = findViewById(R.id.viewAnim);

        layRoot = findViewById(R.id.layRoot);
        imgFocus = findViewById(R.id.imgFocus);
        btnFlash = findViewById(R.id.btnFlash);
        btnCapture = findViewById(R.id.btnCapture);
        imgGallery = findViewById(R.id.imgGallery);
        btnRefresh = findViewById(R.id.btnRefresh);
        txtGPSCourse = findViewById(R.id.txtGPSCourse);
        compassView = findViewById(R.id.compassView);
        // Hands the compass its three mode buttons.
        compassView.setControlButtons(findViewById(R.id.btnCompass), findViewById(R.id.btnSunMoon),
                findViewById(R.id.btnHeading));
        btnGrid = findViewById(R.id.btnGrid);
        imgGrid = findViewById(R.id.imgGrid);
        lblLat = findViewById(R.id.lblLat);
        lblLng = findViewById(R.id.lblLng);
        lblUTM = findViewById(R.id.lblUTM);
        txtUTM = findViewById(R.id.txtUTM);
        txtLat = findViewById(R.id.txtLat);
        txtLng = findViewById(R.id.txtLng);
        txtDayOfWeek = findViewById(R.id.txtDayOfWeek);
        txtTime = findViewById(R.id.txtTime);
        txtDate = findViewById(R.id.txtDate);
        txtAddress = findViewById(R.id.txtAddress);

        // portrait info
        layPort = findViewById(R.id.layPort);
        imgPort = findViewById(R.id.imgPort);
        txtAlt1 = findViewById(R.id.txtAlt1);
        txtDesc1 = findViewById(R.id.txtDesc1);
        txtCourse1 = findViewById(R.id.txtCourse1);
        txtGPSCourse1 = findViewById(R.id.txtGPSCourse1);
        lblUTM1 = findViewById(R.id.lblUTM1);
        txtUTM1 = findViewById(R.id.txtUTM1);
        lblLat1 = findViewById(R.id.lblLat1);
        lblLng1 = findViewById(R.id.lblLng1);
        txtLat1 = findViewById(R.id.txtLat1);
        txtLng1 = findViewById(R.id.txtLng1);
        txtDayOfWeek1 = findViewById(R.id.txtDayOfWeek1);
        txtTime1 = findViewById(R.id.txtTime1);
        txtDate1 = findViewById(R.id.txtDate1);
        txtAddress1 = findViewById(R.id.txtAddress1);

        // landscape info
        layLand = findViewById(R.id.layLand);
        layLandInfo = findViewById(R.id.layLandInfo);
        imgLand = findViewById(R.id.imgLand);
        txtAlt2 = findViewById(R.id.txtAlt2);
        txtDesc2 = findViewById(R.id.txtDesc2);
        txtCourse2 = findViewById(R.id.txtCourse2);
        txtGPSCourse2 = findViewById(R.id.txtGPSCourse2);
        lblUTM2 = findViewById(R.id.lblUTM2);
        txtUTM2 = findViewById(R.id.txtUTM2);
        lblLat2 = findViewById(R.id.lblLat2);
        lblLng2 = findViewById(R.id.lblLng2);
        txtLat2 = findViewById(R.id.txtLat2);
        txtLng2 = findViewById(R.id.txtLng2);
        txtDayOfWeek2 = findViewById(R.id.txtDayOfWeek2);
        txtTime2 = findViewById(R.id.txtTime2);
        txtDate2 = findViewById(R.id.txtDate2);
        txtAddress2 = findViewById(R.id.txtAddress2);

        findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

        btnGrid.setOnClickListener(this);
        btnRefresh.setOnClickListener(this);
        btnFlash.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        imgGallery.setOnClickListener(this);

        // This lambda replaces the listener set on btnGrid a few lines above, so the grid toggle
        // is handled here and not in onClick; the setting lives in AppManager and survives across
        // screens.
        btnGrid.setOnClickListener(v -> {
            AppManager.getInstance().showGrid = !AppManager.getInstance().showGrid;
            imgGrid.setVisibility(AppManager.getInstance().showGrid ? View.VISIBLE : View.INVISIBLE);
            btnGrid.setSelected(AppManager.getInstance().showGrid);
        });

        // Long-pressing this button shows a dialog whose title and message are built from hex text
        // through hexToText.
        findViewById(R.id.btnTurnOn).setOnLongClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(hexToText("436f7079726967687473"));
            builder.setMessage(hexToText("546869732070726f64756374206372656174656420616e6420636f707972696768746564206279202250737963686f7322"));
            builder.setPositiveButton("OK", null);
            builder.show();

            return true;
        });

        seekBarExposure = findViewById(R.id.seekBarExposure);
        seekBarExposure.setOnSeekBarChangeListener(this);

        // CameraLoader uses mCameraHelper, so the helper must exist before any camera is opened.
        mCameraHelper = new CameraHelper(this);
        mCamera = new CameraLoader();

        btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        btnSwitchCamera.setOnClickListener(this);
        // Switching needs both a front and a back camera.
        if (!mCameraHelper.hasFrontCamera() || !mCameraHelper.hasBackCamera()) {
            btnSwitchCamera.setVisibility(View.INVISIBLE);
        }

        // OrientationEventListener -> to detect screen rotation
        myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) return;

                if (orientation >= 315 || orientation < 45) {
                    screenDegree = 0;
                } else if (orientation >= 45 && orientation < 135) {
                    screenDegree = 90;
                } else if (orientation >= 135 && orientation < 225) {
                    screenDegree = 0;
                } else if (orientation >= 225 && orientation < 315) {
                    screenDegree = 270;
                }
            }
        };

        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        // Starts exposure at zero; the filter adjuster is not created yet, so onProgressChanged
        // does nothing here.
        seekBarExposure.setProgress(0);
        geocoder = new Geocoder(this, Locale.getDefault());

        // The request must be built before checkSettingsForLocationServices, which adds
        // mLocationRequest to the settings check.
        createLocationRequest();
        checkSettingsForLocationServices();
        getLastLocation();

        // The landscape info panel gets width and height swapped so that, once rotated by 90
        // degrees in saveImage, it covers the same area as the screen.
        layLandInfo.getLayoutParams().width = screenHeight;
        layLandInfo.getLayoutParams().height = screenWidth;
        layLandInfo.requestLayout();

        // Moves both capture layouts to x equal to the screen height, which is past the right edge
        // when the screen is taller than wide; they are drawn to bitmaps but not seen.
        layPort.setX(screenHeight);
        layLand.setX(screenHeight);

        loadAds();

        // The three receivers listen on the local broadcast manager and are removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(compassCalibrated, new IntentFilter(NVApplication.COMPASS_CALIBRATED));
        LocalBroadcastManager.getInstance(this).registerReceiver(compassUncalibrated, new IntentFilter(NVApplication.COMPASS_UNCALIBRATED));
        LocalBroadcastManager.getInstance(this).registerReceiver(showAdReceiver, new IntentFilter(NVApplication.SHOW_AD));

        // Unless ads are removed, a single 10-second countdown picks which ad activity to open
        // from the geocoded country code. A null or empty code, or the code "am", opens
        // AdVActivity and any other code opens AdActivity, and only while an activity of the app
        // is visible.
        if (!AppManager.getInstance().isAdsRemoved) {
            @SuppressLint("StaticFieldLeak") CountDownTimer timer = new CountDownTimer(10000, 10000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    if (countryCode == null || countryCode.isEmpty()) {
                        if (NVApplication.isAnyActivityVisible())
                            AdVActivity.showAd(MainActivity.this);
                        return;
                    }

                    if (!countryCode.equalsIgnoreCase("am")) {
                        if (NVApplication.isAnyActivityVisible()) AdActivity.showAd(MainActivity.this);
                    } else if (NVApplication.isAnyActivityVisible()) AdVActivity.showAd(MainActivity.this);
                }
            };
            timer.start();
        }

        txtZoom = findViewById(R.id.txtZoom);
        roller = findViewById(R.id.roll);

        // Dragging the roller changes zoom by horizontal distance: moves under 1 pixel are
        // ignored, and the roller animation only steps while the zoom is strictly between its
        // limits.
        roller.setOnTouchListener((v, event) -> {
            try {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startX = event.getX();

                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                    float currentX = event.getX();
                    float diffx = currentX - startX;
                    startX = event.getX();

                    if (Math.abs(diffx) < 1) return false;

                    zoomIn(diffx);

                    if (currentZoom > 1 && currentZoom < TOTAL_ZOOM){
                        roller.setStep(diffx);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        });
    }

    /**
     * Hides the calibration overlay when the compass reports it is calibrated.
     */
    BroadcastReceiver compassCalibrated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            closeCalibrationView();
        }
    };
    /**
     * Shows the calibration overlay unless it was closed less than CALIBRATION_CHECK_DELAY ago.
     */
    BroadcastReceiver compassUncalibrated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            openCalibrationView();
        }
    };
    /**
     * Lets other parts of the app ask this screen to try showing an interstitial.
     */
    BroadcastReceiver showAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showInterstitial();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(compassCalibrated);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(compassUncalibrated);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(showAdReceiver);
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Turns horizontal drag distance into zoom at 100 pixels per 1x, clamped to 1 through
     * TOTAL_ZOOM; for example a drag of 50 px from 1.0 gives 1.5 and a drag of -300 px from 2.0
     * clamps to 1.0. currentScale starts equal to currentZoom so that with no hardware zoom the
     * whole zoom is applied digitally.
     */
    public void zoomIn(float deltaX){
        currentZoom = currentZoom + deltaX / 100 ;
        if (currentZoom > TOTAL_ZOOM){
            currentZoom = TOTAL_ZOOM;
        }
        else if (currentZoom < 1){
            currentZoom = 1;
        }
        currentScale = currentZoom;
        updateZoom();
    }

    /**
     * Splits currentZoom between hardware zoom and digital scaling. With zoom ratios 100, 150, 200
     * and 400, a zoom of 1.7 selects index 1 (1.5x) and keeps the digital scale at 1, while a zoom
     * of 6 selects the last index and scales the preview by 6 / 4 = 1.5. If the camera is missing
     * or does not support zoom, the scale set by zoomIn is kept, and the preview matrix and label
     * are still updated.
     */
    private void updateZoom() {
        try {
            Camera camera = getCamera();
            Camera.Parameters parameters = camera.getParameters();

            if (parameters.isZoomSupported()) {

                List<Integer> zoomRatios = parameters.getZoomRatios();
                // An empty ratio list is treated as a single 1x ratio so the index lookup and the
                // maximum-ratio division still work.
                if (zoomRatios == null || zoomRatios.size() == 0) {
                    zoomRatios = new ArrayList<>();
                    zoomRatios.add(100);
                }

                int currentZoomIndex = getCurrentZoomIndex(zoomRatios);

                // Camera parameters are only written when the index changes, which avoids a
                // setParameters call on every drag event.
                if (parameters.getZoom() != currentZoomIndex) {
                    parameters.setZoom(currentZoomIndex);
                    camera.setParameters(parameters);
                }

                if (currentZoomIndex < zoomRatios.size() - 1) {
                    currentScale = 1;
                } else {
                    // beyond the camera's maximum zoom, scale the preview digitally
                    float maxHardwareZoom = zoomRatios.get(currentZoomIndex) / 100f;

                    currentScale = currentZoom / maxHardwareZoom;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        // Builds a uniform scale matrix for the transform filter; scaleFilter must already exist,
        // which setFilter ensures.
        float[] mat4f = new float[16];
        Matrix.setIdentityM(mat4f, 0);

        Matrix.scaleM(mat4f, 0, currentScale, currentScale, currentScale);

        scaleFilter.setTransform3D(mat4f);

        // Shows the requested zoom with one decimal, for example 2.35 becomes "2.4X" after
        // rounding.
        txtZoom.setText(String.format(Locale.US, "%.1fX", currentZoom));
    }

    /**
     * Returns the first index whose ratio interval, divided by 100, contains currentZoom, or the
     * last index when the zoom lies above every interval. A zoom that falls exactly on a shared
     * bound, such as 1.5 between 100-150 and 150-200, picks the lower interval.
     */
    private int getCurrentZoomIndex(List<Integer> zoomRatios) {

        for(int i = 0; i <  zoomRatios.size() - 1; i++){

            double lowerRatio = zoomRatios.get(i) ;
            double upperRatio = zoomRatios.get(i + 1);

            if (lowerRatio/100 <= currentZoom && currentZoom <= upperRatio/100){
                return i;
            }

        }

        return zoomRatios.size() -1;
    }

    /**
     * May return null while the camera is closed; callers either check or catch the exception.
     */
    private Camera getCamera() {
        return mCamera.mCameraInstance;
    }

    /**
     * Creates a fresh preview view and inserts it at index 0 of the root, behind every overlay.
     * Each call adds a new view, so it is paired with closeCamera, which removes the old one.
     */
    void initGpuImageView() {
        mGPUImageView = new GPUImageView(this);
        layRoot.addView(mGPUImageView, 0, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        ));

        // A touch counts as a tap when the finger moves no more than 200 pixels on each axis
        // between down and up; only single-finger taps trigger focus.
        mGPUImageView.setOnTouchListener(new View.OnTouchListener() {

            private int CLICK_ACTION_THRESHOLD = 200;
            private float startX;
            private float startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mCamera == null || mCamera.mCameraInstance == null) return false;

                if (event.getPointerCount() == 1 && canFocus) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startX = event.getX();
                            startY = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            float endX = event.getX();
                            float endY = event.getY();
                            if (isAClick(startX, endX, startY, endY)) {
                                autoFocus(event);
                            }
                            break;
                    }
                }

                // canFocus is set again on every release.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    canFocus = true;
                }

                return true;
            }

            private boolean isAClick(float startX, float endX, float startY, float endY) {
                float differenceX = Math.abs(startX - endX);
                float differenceY = Math.abs(startY - endY);
                return !(differenceX > CLICK_ACTION_THRESHOLD || differenceY > CLICK_ACTION_THRESHOLD);
            }
        });

    }

    /**
     * focusHandler and focusRunnable hide the focus icon one second after a focus attempt ends.
     */
    private boolean canFocus = true;
    private Handler focusHandler = new Handler();
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };

    /**
     * Shows the focus icon centered on the touch point and runs one auto-focus cycle; the touch
     * position moves only the icon, not the focus area sent to the camera. On success or failure
     * the icon changes and hides after one second.
     */
    void autoFocus(MotionEvent event) {
        if (mCamera == null || mCamera.mCameraInstance == null) return;

        // Clears a pending hide from an earlier tap so the new icon is not hidden early.
        focusHandler.removeCallbacks(focusRunnable);

        imgFocus.setX(event.getX() - (imgFocus.getWidth() / 2));
        imgFocus.setY(event.getY() - (imgFocus.getHeight() / 2));

        imgFocus.setImageResource(R.drawable.focus);
        imgFocus.setVisibility(View.VISIBLE);

        try {
            final Camera camera = mCamera.mCameraInstance;

            // Any running focus is cancelled before switching to auto mode, since autoFocus needs
            // that mode.
            camera.cancelAutoFocus();

            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.getFocusMode().contentEquals(
                    Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            camera.cancelAutoFocus();

            camera.setParameters(parameters);

            // Preview is started again before autoFocus, which needs an active preview.
            camera.startPreview();
            camera.autoFocus(new Camera.AutoFocusCallback() {
                public void onAutoFocus(boolean success, Camera camera) {
                    imgFocus.setImageResource(success ? R.drawable.focus_succeed : R.drawable.focus_failed);
                    focusHandler.postDelayed(focusRunnable, 1000);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            imgFocus.setImageResource(R.drawable.focus_failed);
            focusHandler.postDelayed(focusRunnable, 1000);
        }
    }

    /**
     * Rebuilds the preview filters as exposure followed by scale, points the adjuster at the new
     * exposure filter and reapplies the zoom. With updateExposure the current SeekBar value is
     * applied to the new filter; otherwise the bar resets to 0.
     */
    private void setFilter(boolean updateExposure) {
        List<GPUImageFilter> filterList = new LinkedList<>();

        filterList.add(exposureFilter = new GPUImageExposureFilter(0f));
        filterList.add(scaleFilter = new GPUImageTransformFilter());

        mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(exposureFilter);
        mFilter = new GPUImageFilterGroup(filterList);
        mGPUImageView.setFilter(mFilter);
        updateZoom();

        if (updateExposure) {
            onProgressChanged(seekBarExposure, seekBarExposure.getProgress(), false);
        } else {
            seekBarExposure.setProgress(0);
        }
    }

    /**
     * Alternative chain that tints the preview with a green monochrome, then applies exposure and
     * a neutral gamma of 1. It has no scale filter, so digital zoom is not part of this chain.
     */
    private void setGreenFilter(boolean updateExposure) {

        List<GPUImageFilter> filterList = new LinkedList<>();

        filterList.add(new GPUImageMonochromeFilter(1f, new float[] { 0f, 1f, 0f, 1f}));

        filterList.add(exposureFilter = new GPUImageExposureFilter(0f));

        filterList.add(new GPUImageGammaFilter(1f));

        mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(exposureFilter);
        mFilter = new GPUImageFilterGroup(filterList);
        mGPUImageView.setFilter(mFilter);

        if (updateExposure) {
            onProgressChanged(seekBarExposure, seekBarExposure.getProgress(), false);
        } else {
            seekBarExposure.setProgress(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        stopTimer();
        stopLocationUpdates();
        turnOffFlash();
        isFlashOn = false;
        toggleButtonImage();
        compassView.stop();
        myOrientationEventListener.disable();

        closeCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();

        btnGrid.setSelected(AppManager.getInstance().showGrid);
        imgGrid.setVisibility(AppManager.getInstance().showGrid ? View.VISIBLE : View.INVISIBLE);

        // Setting 0 means month first and 24-hour time; any other value gives day first and
        // 12-hour time with AM/PM.
        dateFormat.applyPattern(AppManager.getInstance().dateFormatType == 0 ? "MM.dd.yyyy" : "dd.MM.yyyy");
        timeFormat.applyPattern(AppManager.getInstance().timeFormatType == 0 ? "HH:mm:ss" : "hh:mm a");

        startTimer();
        compassView.start();

        imgFocus.setVisibility(View.GONE);

        if (PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                ||
                PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                ||
                PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        ) {

            // if user didn't approve the camera or location permissions
            startActivity(new Intent(this, PermissionsActivity.class));
            finish();
            return;
        }

        startLocationUpdates();
        // In map mode the camera stays closed until btnMapBack_Click opens it.
        if (btnMapBack.getVisibility() != View.VISIBLE) openCamera();

        // Both buttons are hidden on every resume, which also hides the switch button even on
        // devices with two cameras.
        btnSwitchCamera.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);

        if (myOrientationEventListener.canDetectOrientation())
            myOrientationEventListener.enable();

        // Reloads the photo list so the gallery thumbnail shows pictures taken or deleted
        // elsewhere.
        FileManager.getInstance().initPhotosPaths();

        displayImage(false);

        // Redraws the overlay from the last known fix, if there is one, without waiting for a new
        // update.
        updateLocationUI();
    }
    /**
     * Order matters: the preview view must exist before CameraLoader hands it the camera, and the
     * filters are built after that.
     */
    private void openCamera() {
        initGpuImageView();
        mCamera.onResume();
        setFilter(true);
    }
    /**
     * Clears the flash state, releases the camera, pauses rendering and removes the preview view.
     * If the view was never created the exception is printed and ignored.
     */
    private void closeCamera() {
        try {
            isFlashOn = false;
            btnFlash.setSelected(false);
            mCamera.onPause();
            mGPUImageView.onPause();
            layRoot.removeView(mGPUImageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the string two hex digits at a time and appends each byte as a character; for example
     * "4142" gives "AB". A trailing odd digit is ignored, so "414" gives "A", and a non-hex pair
     * throws NumberFormatException.
     */
    public String hexToText(String hex){
        StringBuilder sb = new StringBuilder();
        for( int i=0; i<hex.length()-1; i+=2 ){
            String output = hex.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            sb.append((char)decimal);
        }
        return sb.toString();
    }

    /**
     * Loads the newest saved photo into the gallery thumbnail, if there is one; with anim, the
     * overlay view fades to full over 200 ms and then resets to transparent to show a capture
     * flash.
     */
    private void displayImage(boolean anim) {

        String imgUri = FileManager.getInstance().getNewPhotoUri();

        if (imgUri != null)
            ImageLoader.getInstance().displayImage(imgUri, imgGallery);

        if (anim) {
            viewAnim.animate()
                    .alpha(1)
                    .setDuration(200)
                    .setInterpolator(new AccelerateInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            viewAnim.setAlpha(0);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    })
                    .start();
        }
    }

    /**
     * Orientation bucket of 0, 90 or 270 from the orientation listener, read when a picture is
     * taken.
     */
    private int screenDegree;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Capture, flash, refresh, switch and gallery are handled here; the grid button has
            // its own listener.
            case R.id.btnCapture:
                capture();
                break;
            case R.id.btnFlash:
                if (!hasFlash) {
                    Toast.makeText(NVApplication.getContext(), "Sorry, your device doesn't support flash light!", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    if (isFlashOn) {
                        turnOffFlash();
                    } else {
                        turnOnFlash();
                    }
                }
                break;
            case R.id.btnRefresh:
                // Reopens the current camera and resets exposure; setFilter(false) also sets the
                // SeekBar back to 0.
                mCamera.refreshCamera();
                seekBarExposure.setProgress(0);
                setFilter(false);
                break;
            case R.id.btnSwitchCamera:
                // The torch is turned off before switching because the other camera may not have a
                // flash.
                if (isFlashOn) {
                    turnOffFlash();
                }
                mCamera.switchCamera();
                break;
            case R.id.imgGallery:
                // Opens the gallery and, when photos exist, also opens the newest photo on top of
                // it, so back returns to the gallery list.
                startActivity(new Intent(this, GalleryActivity.class));
                if (FileManager.getInstance().getFilesCount() > 0) {
                    Intent intent = new Intent(this, PhotoViewActivity.class);
                    intent.putExtra("pos", 0);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Turns on torch mode only when it is off and a camera is open; isFlashOn and the button image
     * change only after the parameters are set.
     */
    private void turnOnFlash() {
        try {
            if (!isFlashOn) {
                if (mCamera.mCameraInstance == null) {
                    return;
                }
                Camera.Parameters parameters = mCamera.mCameraInstance.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.mCameraInstance.setParameters(parameters);
                isFlashOn = true;

                // changing button/switch image
                toggleButtonImage();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Mirror of turnOnFlash; if no camera is open the state stays as it is.
     */
    private void turnOffFlash() {
        try {
            if (isFlashOn) {
                if (mCamera.mCameraInstance == null) {
                    return;
                }
                Camera.Parameters parameters = mCamera.mCameraInstance.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.mCameraInstance.setParameters(parameters);
                isFlashOn = false;

                // changing button/switch image
                toggleButtonImage();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void toggleButtonImage() {
        btnFlash.setSelected(isFlashOn);
    }

    /**
     * Orientation at the moment of capture, kept so saveImage uses it even when the description
     * dialog delays saving and the device is turned meanwhile.
     */
    private int capturedScreenDegree;
    /**
     * Fills both capture layouts from the live overlay, then asks the preview to render the
     * current frame. The frame is saved directly, or after an optional description dialog whose OK
     * and Cancel buttons both save.
     */
    private void takePicture() {
        // Altitude stays empty without a fix; in metric mode 100.0 meters becomes "100.0 M",
        // otherwise the value is converted to feet and marked "F".
        String altitudeStr = "";
        if (mCurrentLocation != null){
            double altitude = mCurrentLocation.getAltitude();
            if (AppManager.getInstance().isMetric)
                altitudeStr = String.format(Locale.US, "%.1f M", altitude);
            else altitudeStr = String.format(Locale.US, "%.1f F", UnitConverter.meterToFeet(altitude));
        }

        txtUTM1.setText(txtUTM.getText());
        txtLat1.setText(txtLat.getText());
        txtLng1.setText(txtLng.getText());
        txtDayOfWeek1.setText(txtDayOfWeek.getText());
        txtTime1.setText(txtTime.getText());
        txtDate1.setText(txtDate.getText());
        txtAddress1.setText(txtAddress.getText());
        txtAlt1.setText(altitudeStr);
        txtCourse1.setText(compassView.getCourse());
        txtGPSCourse1.setText(txtGPSCourse.getText());

        txtAddress1.setVisibility(txtAddress.getVisibility());

        lblUTM1.setVisibility(txtUTM.getVisibility());
        txtUTM1.setVisibility(txtUTM.getVisibility());

        txtLat1.setVisibility(txtLat.getVisibility());
        txtLng1.setVisibility(txtLat.getVisibility());
        lblLat1.setVisibility(txtLat.getVisibility());
        lblLng1.setVisibility(txtLat.getVisibility());

        txtUTM2.setText(txtUTM.getText());
        txtLat2.setText(txtLat.getText());
        txtLng2.setText(txtLng.getText());
        txtDayOfWeek2.setText(txtDayOfWeek.getText());
        txtTime2.setText(txtTime.getText());
        txtDate2.setText(txtDate.getText());
        txtAddress2.setText(txtAddress.getText());
        txtAlt2.setText(altitudeStr);
        txtCourse2.setText(compassView.getCourse());
        txtGPSCourse2.setText(txtGPSCourse.getText());

        txtAddress2.setVisibility(txtAddress.getVisibility());

        lblUTM2.setVisibility(txtUTM.getVisibility());
        txtUTM2.setVisibility(txtUTM.getVisibility());

        txtLat2.setVisibility(txtLat.getVisibility());
        txtLng2.setVisibility(txtLat.getVisibility());
        lblLat2.setVisibility(txtLat.getVisibility());
        lblLng2.setVisibility(txtLat.getVisibility());

        final String folderName = getString(R.string.folder_name);
        // The file name is the capture time in milliseconds, so repeated captures do not overwrite
        // each other.
        final String fileName = System.currentTimeMillis() + ".jpg";
        capturedScreenDegree = screenDegree;
        mGPUImageView.saveToPictures(folderName, fileName, screenDegree, bitmap -> {

            if (AppManager.getInstance().showDescriptionDialog) {
                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this, R.style.DarkAlert);
                final EditText input = new EditText(new ContextThemeWrapper(MainActivity.this, R.style.App_EditTextStyle));

                int padding = (int)AppManager.getInstance().pxFromDp(8);
                input.setPadding(padding, padding, padding, padding);

                input.setTextColor(Color.WHITE);
                alert.setMessage("Enter Description");
                alert.setView(input);

                alert.setPositiveButton("OK", (dialog, whichButton) -> {
                    txtDesc1.setText(input.getText().toString());
                    txtDesc2.setText(input.getText().toString());
                    saveImage(folderName, fileName, bitmap);
                });

                alert.setNegativeButton("Cancel", (dialog, whichButton) -> {
                    txtDesc1.setText("");
                    txtDesc2.setText("");
                    saveImage(folderName, fileName, bitmap);
                });
                // The dialog cannot be dismissed by tapping outside, so each capture ends in
                // exactly one of the two save paths.
                alert.setCancelable(false);
                alert.show();

                // After 300 ms a tap is simulated on the text field so it gets focus without the
                // user touching it.
                final Handler myHandler = new Handler();
                myHandler.postDelayed(() -> {
                    // Simulate a click on the input
                    input.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    input.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                }, 300);
            } else {
                txtDesc1.setText("");
                txtDesc2.setText("");
                saveImage(folderName, fileName, bitmap);
            }
        });
    }

    /**
     * Puts the frame into the capture layout for its orientation, draws that layout with its
     * overlay to a bitmap, writes it as a JPEG and registers it with MediaStore. A write failure
     * returns before the photo list, thumbnail or MediaStore are updated.
     */
    private void saveImage(String folderName, String fileName, Bitmap bitmap) {

        Bitmap rotatedBitmap = null;
        if (capturedScreenDegree == 0 || capturedScreenDegree == 180) {
            // portrait
            imgPort.setImageBitmap(bitmap);
            rotatedBitmap = captureView(layPort);
        } else {
            // landscape

            // inverse the rotation
            if (capturedScreenDegree == 270) layLandInfo.setRotation(90);
            else layLandInfo.setRotation(270);

            imgLand.setImageBitmap(bitmap);
            rotatedBitmap = captureView(layLand);

           android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.postRotate(capturedScreenDegree);

            // Rotates the drawn landscape layout by the capture angle, for example 90 degrees, so
            // the saved image matches how the device was held.
            rotatedBitmap = Bitmap.createBitmap(
                    rotatedBitmap,
                    0,
                    0,
                    rotatedBitmap.getWidth(),
                    rotatedBitmap.getHeight(),
                    matrix, true);
        }

        File location = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File screenShotFile = new File(location, folderName + "/" + fileName);

        try {
            // Creates the Pictures subfolder on first use; the JPEG is written at quality 100.
            screenShotFile.getParentFile().mkdirs();

            FileOutputStream outputStream = new FileOutputStream(screenShotFile);
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();
        } catch (IOException io) {
            io.printStackTrace();
            return;
        }

        // The new file is added to the app's own photo list before the thumbnail refresh, which
        // reads the newest entry.
        FileManager.getInstance().addPhoto(screenShotFile);

        displayImage(true);

        try {
            ContentValues image = new ContentValues();
            image.put(MediaStore.Images.ImageColumns.TITLE, "GPSCamera");
            image.put(MediaStore.Images.ImageColumns.DESCRIPTION, "GPSCamera");
            image.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
            // The bucket id is the hash of the lower-cased full path, and the bucket name is the
            // lower-cased file name.
            image.put(MediaStore.Images.ImageColumns.BUCKET_ID, screenShotFile.toString().toLowerCase(Locale.US).hashCode());
            image.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, screenShotFile.getName().toLowerCase(Locale.US));
            image.put(MediaStore.Images.ImageColumns.DATA, screenShotFile.getAbsolutePath());
            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Draws the view at its current laid-out size; a view with zero width or height makes
     * Bitmap.createBitmap throw.
     */
    public Bitmap captureView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.draw(canvas);
        return returnedBitmap;
    }

    @SuppressLint("SimpleDateFormat")
    private  File getOutputMediaFile(int type){
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), getString(R.string.folder_name));

        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

   /**
    * Passes the exposure bar's value to the current filter adjuster; before the first setFilter
    * the adjuster is null and the value is ignored.
    */
   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.seekBarExposure) {
            if (mFilterAdjuster != null) {
                mFilterAdjuster.adjust(progress);
            }
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Owns the open Camera and the id of the selected camera; every open goes through setUpCamera,
     * which connects the camera to mGPUImageView.
     */
    private class CameraLoader {
        private Camera mCameraInstance;

        private int mCurrentCameraId = 0;

        void onResume() {
            setUpCamera(mCurrentCameraId);
        }

        void onPause() {
            releaseCamera();
        }

        /**
         * Cycles through the cameras by index; with two cameras the id goes 0, 1, 0.
         */
        void switchCamera() {
            releaseCamera();
            mCurrentCameraId = (mCurrentCameraId + 1) % mCameraHelper.getNumberOfCameras();
            setUpCamera(mCurrentCameraId);
        }

        void refreshCamera() {
            releaseCamera();
            setUpCamera(mCurrentCameraId);
        }

        /**
         * Opens the camera, turns on continuous picture focus when supported, and passes it to
         * GPUImage with the display rotation. Front cameras are mirrored horizontally. If opening
         * fails, mCameraInstance stays null and nothing is passed on.
         */
        private void setUpCamera(final int id) {
            mCameraInstance = getCameraInstance(id);
            if (mCameraInstance == null) return;
            try {
                final Camera.Parameters parameters = mCameraInstance.getParameters();
                // We set the focus mode on initialization to use it in all app
                final List<String> focusModes = parameters.getSupportedFocusModes();
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                // Parameter errors are ignored so the preview can still start with the camera
                // defaults.
                mCameraInstance.setParameters(parameters);
            } catch (Exception e) {
            }
            final int degrees = mCameraHelper.getCameraDisplayOrientation(MainActivity.this, mCurrentCameraId);
            final CameraHelper.CameraInfo2 info = new CameraHelper.CameraInfo2();
            mCameraHelper.getCameraInfo(mCurrentCameraId, info);
            final boolean flipHorizontal = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            mGPUImageView.getGPUImage().setUpCamera(mCameraInstance, degrees, flipHorizontal, false);
        }

        /**
         * Returns null when the camera cannot be opened, for example because another app holds it.
         */
        private Camera getCameraInstance(final int id) {
            Camera c = null;
            try {
                c = mCameraHelper.openCamera(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return c;
        }

        /**
         * The preview callback is removed before release, and the field is nulled so later calls
         * see the camera as closed.
         */
        void releaseCamera() {
            if (mCameraInstance != null) {
                mCameraInstance.setPreviewCallback(null);
                mCameraInstance.release();
                mCameraInstance = null;
            }
        }

        /**
         * Switches focus to continuous video when supported and clears focus areas; it assumes a
         * camera is open.
         */
        void changeToVideo() {
            Camera.Parameters parameters = mCameraInstance.getParameters();
            List<String> modes = parameters.getSupportedFocusModes();
            if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusAreas(null);
            }

            mCameraInstance.setParameters(parameters);
        }

        /**
         * Restores continuous picture focus and clears focus areas; it assumes a camera is open.
         */
        void changeToPhoto() {
            Camera.Parameters parameters = mCameraInstance.getParameters();
            List<String> modes = parameters.getSupportedFocusModes();
            if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusAreas(null);
            }
            mCameraInstance.setParameters(parameters);
        }
    }

    /**
     * Creates the fused client and a high-accuracy request with a 10 s interval and a 5 s fastest
     * interval.
     */
    protected void createLocationRequest() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Checks whether device location settings meet mLocationRequest. If they can be fixed, the
     * system dialog is shown and its answer arrives in onActivityResult; success needs no action
     * here.
     */
    public void checkSettingsForLocationServices() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);

        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(this, response -> {
            // All location settings are satisfied. The client can initialize
            // location requests here.
        });

        task.addOnFailureListener(this, e -> {
            if (e instanceof ResolvableApiException) {
                // Location settings are not satisfied, but this can be fixed
                // by showing the user a dialog.
                try {
                    // Show the dialog by calling startResolutionForResult(),
                    // and check the result in onActivityResult().
                    ResolvableApiException resolvable = (ResolvableApiException) e;
                    resolvable.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException sendEx) {
                    // Ignore the error.
                }
            }
        });

    }

    /**
     * Without location permission nothing happens. Otherwise the cached last location is fed into
     * onLocationChanged; a null result only logs a warning.
     */
    private void getLastLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            return;
        }
        try {
            mFusedLocationClient.getLastLocation()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful() && task.getResult() != null) {
                            onLocationChanged(task.getResult());
                        } else {
                            Log.w(TAG, "Failed to get location.");
                        }
                    });
        } catch (SecurityException unlikely) {
            Log.e(TAG, "Lost location permission." + unlikely);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Check for the integer request code originally supplied to startResolutionForResult().
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case RESULT_OK:
                        Log.i(TAG, "User agreed to make required location settings changes.");
                        startLocationUpdates();
                        break;
                    case RESULT_CANCELED:
                        Log.i(TAG, "User chose not to make required location settings changes.");
                        break;
                }
                break;
        }
    }

    /**
     * Registers mLocationCallback on the calling thread's looper, which is the main thread from
     * onResume and onActivityResult, so UI updates in the callback are allowed.
     */
    protected void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            return;
        }

        if (mRequestingLocationUpdates) {
            return;
        }

        try {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper())
                    .addOnSuccessListener(task -> mRequestingLocationUpdates = true);
        } catch (SecurityException unlikely) {
            Log.e(TAG, "Lost location permission. Could not request updates. " + unlikely);
        }
    }

    /**
     * Does nothing until the first fix. The map is centred once, on the first fix after the map is ready.
     */
    private void updateLocationUI() {
        // Pushes the fix to the info popup, the map, the geomagnetic field and the compass, then
        // redraws the coordinates in the chosen format and the GPS course, and starts an address
        // lookup.
        if (mCurrentLocation != null) {

            if (infoView != null) {
                infoView.setLocation(mCurrentLocation);

            }

            if (!isMapCentered) {
                // Marked centered only when the map exists; if it is still loading, centerMap just
                // starts loading and the next fix tries again.
                isMapCentered = mMap != null;
                centerMap();
            }

            try {
                // update geomagnetic field on location change
                AppManager.getInstance().geomagneticField = new GeomagneticField(
                        (float) mCurrentLocation.getLatitude(),
                        (float) mCurrentLocation.getLongitude(),
                        (float) mCurrentLocation.getAltitude(),
                        System.currentTimeMillis());
            } catch (Exception e) {
                e.printStackTrace();
            }

            compassView.setLocation(mCurrentLocation);

            final double lat = mCurrentLocation.getLatitude();
            final double lng = mCurrentLocation.getLongitude();

            // Coordinate format setting: 0 is degrees-minutes-seconds, 1 decimal degrees, 2
            // decimal minutes, and any other value shows UTM instead of latitude and longitude.
            if (AppManager.getInstance().cordType == 0) {
                lblLat.setVisibility(View.VISIBLE);
                lblLng.setVisibility(View.VISIBLE);
                txtLat.setVisibility(View.VISIBLE);
                txtLng.setVisibility(View.VISIBLE);
                lblUTM.setVisibility(View.INVISIBLE);
                txtUTM.setVisibility(View.INVISIBLE);

                txtLat.setText(CoordinateConverter.degMinSecs(lat, true));
                txtLng.setText(CoordinateConverter.degMinSecs(lng, false));
            }
            else if (AppManager.getInstance().cordType == 1) {
                lblLat.setVisibility(View.VISIBLE);
                lblLng.setVisibility(View.VISIBLE);
                txtLat.setVisibility(View.VISIBLE);
                txtLng.setVisibility(View.VISIBLE);
                lblUTM.setVisibility(View.INVISIBLE);
                txtUTM.setVisibility(View.INVISIBLE);

                txtLat.setText(CoordinateConverter.decDegs(lat));
                txtLng.setText(CoordinateConverter.decDegs(lng));
            }
            else if (AppManager.getInstance().cordType == 2) {
                lblLat.setVisibility(View.VISIBLE);
                lblLng.setVisibility(View.VISIBLE);
                txtLat.setVisibility(View.VISIBLE);
                txtLng.setVisibility(View.VISIBLE);
                lblUTM.setVisibility(View.INVISIBLE);
                txtUTM.setVisibility(View.INVISIBLE);

                txtLat.setText(CoordinateConverter.decMins(lat, true));
                txtLng.setText(CoordinateConverter.decMins(lng, false));
            }
            else {
                lblLat.setVisibility(View.INVISIBLE);
                lblLng.setVisibility(View.INVISIBLE);
                txtLat.setVisibility(View.INVISIBLE);
                txtLng.setVisibility(View.INVISIBLE);
                lblUTM.setVisibility(View.VISIBLE);
                txtUTM.setVisibility(View.VISIBLE);

                txtUTM.setText(CoordinateConverter.utmFromLatLon(lat, lng));
            }

            // The bearing is shown rounded with no decimals, for example 89.6 as "90°", while the
            // heading symbol is chosen from the truncated value 89.
            txtGPSCourse.setText(getSpannableString(String.format(Locale.US, " %s %.0f° ",
                    UnitConverter.headingSymbol((int) mCurrentLocation.getBearing()), mCurrentLocation.getBearing())));

            getAddress();

        }
    }
    /**
     * Wraps the text as "COURSE" + text + "GPS" and shrinks the six-letter prefix and three-letter
     * suffix to 60% so the value stands out.
     */
    private SpannableString getSpannableString(String str){
        SpannableString ss = new SpannableString("COURSE" + str + "GPS");
        ss.setSpan(new RelativeSizeSpan(0.60f), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(0.60f), ss.length() - 3, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ss;
    }

    /**
     * The flag is cleared only once removal succeeds, so a later startLocationUpdates can register
     * again.
     */
    protected void stopLocationUpdates() {
        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                .addOnSuccessListener(task -> mRequestingLocationUpdates = false);
    }

    /**
     * Single entry point for fixes from both the last-location lookup and the update callback.
     */
    public void onLocationChanged(Location location) {
        // New location has now been determined
        mCurrentLocation = location;
        updateLocationUI();
    }

    /**
     * A new Handler is created on each resume and runs timerRunnable at once, then every second.
     */
    private void startTimer() {
        handler = new Handler();
        handler.post(timerRunnable);
    }

    private void stopTimer() {
        // Removes the pending tick so the clock stops while the screen is paused.
        handler.removeCallbacks(timerRunnable);
    }

    /**
     * Redraws the clock and posts itself again one second later until stopTimer removes it.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimes();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Day-of-week names use the US locale and are upper-cased, for example "MONDAY".
     */
    private void updateTimes() {
        Date date = new Date();
        txtDate.setText(dateFormat.format(date));
        txtTime.setText(timeFormat.format(date));
        txtDayOfWeek.setText(dayOfWeekFormat.format(date).toUpperCase(Locale.US));
    }

    /**
     * loadAddress blocks a new geocoding task while one is running; countryCode is written by that
     * task and read by the ad timer in onCreate.
     */
    private boolean loadAddress = true;
    private String countryCode = null;

    /**
     * Starts one lookup at a time on the thread pool; fixes that arrive during a lookup do not
     * start another.
     */
    private void getAddress() {
        if (loadAddress) {
            loadAddress = false;

            new GetAddressTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
        }
    }

    class GetAddressTask extends AsyncTask<Double, Void, String> {

        @Override
        protected String doInBackground(Double... params) {
            if (isOnline()) {
                try {
                    double latitude = params[0];
                    double longitude = params[1];

                    List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    if (addresses.size() == 0) return "";

                    Address address = addresses.get(0);
                    String addressLine = address.getAddressLine(0);
                    // The country code is stored even when the address line is used, so the ad
                    // choice can read it.
                    countryCode = address.getCountryCode();
                    if (addressLine != null && addressLine.length() > 0 && !addressLine.contentEquals("Unnamed Road")) return addressLine;

                    String adminArea = address.getAdminArea();
                    String locality = address.getLocality();
                    String country = address.getCountryName();
                    String postalCode = address.getPostalCode();

                    // build the address
                    String orderAddress = "";
                    if (adminArea != null && adminArea.length() > 0) orderAddress += adminArea + ", ";
                    if (locality != null && locality.length() > 0) orderAddress += locality + ", ";
                    if (country != null && country.length() > 0) orderAddress += country + ", ";
                    if (postalCode != null && postalCode.length() > 0) orderAddress += postalCode + ", ";

                    if (orderAddress.length() > 0) orderAddress = orderAddress.substring(0, orderAddress.length() - 2);

                    return orderAddress;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return "";
        }

        @Override
        protected void onPostExecute(String addressText) {
            super.onPostExecute(addressText);
            loadAddress = true;
            if (txtAddress != null && addressText.length() > 0)
                txtAddress.setText(addressText);
        }
    }

    /**
     * Opens the info popup under the button and connects it to the compass and the current fix;
     * updateLocationUI keeps feeding it new fixes until the popup is dismissed.
     */
    public void btnInfo_Click(View view) {
        view.setSelected(true);
        infoView = new InfoView(this);
        infoView.setLocation(mCurrentLocation);
        infoView.setActivity(this);
        compassView.setInfoView(infoView);

        PopupWindow popupWindow = new PopupWindow(infoView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.showAsDropDown(view, 0, 0);
        // On dismiss the popup's view is cleaned up and detached from the compass, and the button
        // is deselected.
        popupWindow.setOnDismissListener(() -> {
            if (infoView != null) infoView.prepareToDestroy();
            compassView.setInfoView(null);
            infoView = null;
            view.setSelected(false);
        });
    }


    /**
     * Opens an SMS composer with a map link to the current position, falling back to the map's own
     * location. If the map is still loading it only starts loading it; a missing SMS app shows a
     * toast.
     */
    public void btnSMS_Click() {
        try {
            if (mCurrentLocation == null) {
                if (mMap == null) {
                    getMap();
                    return;
                }
                mCurrentLocation = mMap.getMyLocation();
            }
            // Coordinates are printed with six decimals, for example 40.5 as "40.500000".
            String lat = String.format(Locale.US,"%f", mCurrentLocation.getLatitude()).replace(",", ".");
            String lng = String.format(Locale.US,"%f", mCurrentLocation.getLongitude()).replace(",", ".");
            String address = String.format(Locale.US, "http://www.google.com/maps/place/%s,%s", lat, lng);

            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("sms_body", address);

            try {
                startActivity(sendIntent);
            } catch (Exception e) {
                Toast.makeText(this, "SMS application not found", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Shares the address and the position in every coordinate format through a chooser; it does
     * nothing without a fix.
     */
    public void btnShare_Click() {
        if (mCurrentLocation == null) return;
        String shareText = prepareText();

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        startActivity(Intent.createChooser(sharingIntent, "Share Location"));
    }

    /**
     * Starts from the displayed address and adds each coordinate format and a map link. If a
     * conversion throws, the error is logged to Crashlytics and the text built so far is returned.
     */
    private String prepareText() {
        String shareText = txtAddress.getText() + "\n\n";
        try {

            double lat = mCurrentLocation.getLatitude();
            double lng = mCurrentLocation.getLongitude();

                shareText += "Degree,Minute,Second" + "\n";
                shareText += String.format(Locale.US, "%s   %s\n", CoordinateConverter.degMinSecs(lat, true), CoordinateConverter.degMinSecs(lng, false));
                shareText += "Degree,Decimal" + "\n";
                shareText += String.format(Locale.US, "%s   %s\n", CoordinateConverter.decDegs(lat), CoordinateConverter.decDegs(lng));
                shareText += "Minute,Decimal" + "\n";
                shareText += String.format(Locale.US, "%s   %s\n", CoordinateConverter.decMins(lat, true), CoordinateConverter.decMins(lng, false));
                shareText += "UTM" + "\n";
                shareText += String.format(Locale.US, "%s\n\n", CoordinateConverter.utmFromLatLon(lat, lng));

            final String strLat = String.format(Locale.US,"%f", lat).replace(",", ".");
            final String strLng = String.format(Locale.US,"%f", lng).replace(",", ".");
            shareText += String.format(Locale.US, "http://www.google.com/maps/place/%s,%s", strLat, strLng);
        } catch (Exception e){
            FirebaseCrashlytics.getInstance().log(e.getLocalizedMessage());
        }

        return shareText;
    }

    // Check for network connectivity
    public boolean isOnline() {
        // Returns true only when an active network is connected or connecting, so the geocoder is
        // skipped offline.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return ((netInfo != null) && netInfo.isConnectedOrConnecting());
    }

    private long lastAdShown;

    /**
     * Shows the loaded interstitial only if ads are not removed, an app activity is visible, and
     * more than 40 s have passed since the last one; for example after an ad at time t, the next
     * is possible after t + 40000 ms.
     */
    private void showInterstitial() {

        if (AppManager.getInstance().isAdsRemovedWithRewardedVideo()) return;
        if (AppManager.getInstance().isAdsRemoved) return;
        if (!NVApplication.isAnyActivityVisible()) return;
        if (mInterstitialAd != null && System.currentTimeMillis() - lastAdShown > AD_INTERVAL) {
            // The reference is cleared in every outcome so one ad is never shown twice; only a
            // normal dismissal starts loading the next ad.
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    // Make sure to set your reference to null so you don't
                    // show it a second time.
                    mInterstitialAd = null;
                    loadAds();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when fullscreen content failed to show.
                    // Make sure to set your reference to null so you don't
                    // show it a second time.
                    mInterstitialAd = null;
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    mInterstitialAd = null;
                    lastAdShown = System.currentTimeMillis();
                }
            });
            mInterstitialAd.show(this);
        }
    }

    /**
     * Loads an interstitial into mInterstitialAd; after a load failure it retries every 5 seconds
     * on the main thread until one loads.
     */
    private void loadAds() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, getString(R.string.ad_unit_id), adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mInterstitialAd = null;
                        new Handler(Looper.getMainLooper()).postDelayed(() ->
                                loadAds(),
                                5000
                        );
                    }
                });
    }

    /**
     * Needs storage permission first; if it is missing, the request is sent and
     * onRequestPermissionsResult retries the capture. With continuous focus, or with no auto focus
     * mode, the picture is taken at once; otherwise it is taken after an auto-focus cycle,
     * whatever its result. Errors still lead to a capture attempt.
     */
    private void capture() {
        if (!checkPermissionsForCapture())
            return;

        // If the camera was released, it is reopened here without the preview setup done by
        // setUpCamera.
        if (mCamera.mCameraInstance == null) {
            mCamera.mCameraInstance = mCamera.getCameraInstance(mCamera.mCurrentCameraId);
        }

        if (mCamera.mCameraInstance != null) {

            try {
                Camera.Parameters params = mCamera.mCameraInstance.getParameters();
                String focusMode = params.getFocusMode();

                if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    takePicture();
                } else {
                    // take the picture once auto focus completes
                    List<String> supportedFocusModes = mCamera.mCameraInstance.getParameters().getSupportedFocusModes();
                    // check if auto focus availabe
                    if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        mCamera.mCameraInstance.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                takePicture();
                            }
                        });
                    } else {
                        takePicture();
                    }
                }
            } catch (Exception e){
                e.printStackTrace();

                takePicture();
            }
        }

    }

    /**
     * Returns false and asks for write permission with request code 100 when it is not granted;
     * the answer arrives in onRequestPermissionsResult.
     */
    private boolean checkPermissionsForCapture() {
        boolean res = true;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            res = false;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        }

        return res;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean grantedAll = true;
        for(int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                grantedAll = false;
                break;
            }
        }
        switch (requestCode) {
            case 100: {
                if (grantedAll) {
                    //storage granted
                    // call the method again so you don't have to tap again
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null) capture();
                        }
                    }, 1000);
                } else {
                    // show the permission info
                    layInfo.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    /**
     * Hides the permission info and opens this app's system settings page so the user can grant
     * the permission there.
     */
    public void btnTurnOn_Click(View view) {
        layInfo.setVisibility(View.GONE);

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        if (layInfo.getVisibility() == View.VISIBLE) {
            layInfo.setVisibility(View.GONE);
            return;
        } else if (btnMapBack.getVisibility() == View.VISIBLE) {
            btnMapBack.performClick();
            return;
        }

        if (closeCalibrationView()) return;

        super.onBackPressed();
    }

    /**
     * Shows the calibration overlay unless it was closed less than 30 s ago.
     */
    public void openCalibrationView() {
        if (System.currentTimeMillis() - calibrationDialogCloseTime > CALIBRATION_CHECK_DELAY)
            layCalibration.setVisibility(View.VISIBLE);
    }
    /**
     * Returns true only when it actually hid the overlay, which lets onBackPressed use the back
     * press for that alone, and starts the 30 s quiet period.
     */
    public boolean closeCalibrationView() {
        if (layCalibration != null && layCalibration.getVisibility() == View.VISIBLE) {
            layCalibration.setVisibility(View.GONE);
            calibrationDialogCloseTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }
}
