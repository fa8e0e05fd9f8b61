/*
 * Tests how the app's first screens route the user and how its ad screens are timed, all on the
 * main looper's fake clock. The splash screen sends the user to the permissions screen or to
 * MainActivity, and its delay depends on the ad load and on any stored ad removal. From the camera
 * screen, the video-ad or interstitial screen opens once 10 s have passed. Ads are injected
 * through setNextAdForTest, and AppManager is reloaded before each test and changed directly to
 * set up each case.
 */
package com.dornenex.gpscamera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornenex.gpscamera.utils.AppManager;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashAndAdsTest {

    @Before
    public void setUp() {
        // AppManager is a process-wide singleton, so each test starts from the stored state.
        AppManager.getInstance().load();
    }

    @After
    public void tearDown() {
        // Clears the injected ads so one test's ad does not carry into the next. With none set, as
        // in failedAdLoadOpensMainAtOnce, the load fails.
        InterstitialAd.setNextAdForTest(null);
        RewardedAd.setNextAdForTest(null);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Takes the oldest start not yet read, from the application, so starts made by any activity
     * are seen. It returns null when there are none left.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen) {
        Intent intent = next();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void withoutPermissionSplashAsksThenOpensMain() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        idle(0);
        Intent intent = next();
        assertEquals(PermissionsActivity.class.getName(), intent.getComponent().getClassName());

        Activity permissions = Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        // The permissions screen asks for three permissions at once.
        assertEquals(3, request.requestedPermissions.length);
        // Removes the system prompt's own start from the queue, so the null checked later means
        // the app opened nothing.
        next(); // the system prompt
        // Refused: it stays, and its button asks again.
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
        assertNull(next());
        assertFalse(permissions.isFinishing());
        permissions.findViewById(R.id.btnAllow).performClick();
        // The Allow button makes a new request rather than reusing the old one.
        assertNotSame(request, shadowOf(permissions).getLastRequestedPermission());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
        Intent main = next();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // These exact flags make MainActivity replace the task, and the permissions screen
        // finishes.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        assertTrue(permissions.isFinishing());
    }

    @Test
    public void failedAdLoadOpensMainAtOnce() {
        grantLocation();
        // No ad is injected, so the load fails and MainActivity opens at once.
        Robolectric.buildActivity(SplashActivity.class).setup();
        idle(0);
        assertOpens(MainActivity.class);
    }

    @Test
    public void adLoadedWhileHiddenOpensMainOnceByTimer() {
        grantLocation();
        InterstitialAd.setNextAdForTest(new InterstitialAd());
        // Created and started but never resumed, so the loaded ad cannot show. Nothing opens at
        // 4.9 s, but MainActivity has opened by 5.1 s, so the timer fires between the two.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).create().start();
        idle(4900);
        assertNull(next());
        idle(200);
        assertOpens(MainActivity.class);
        // Shown again after the timer opened the app: nothing opens a second time.
        splash.resume();
        idle(0);
        assertNull(next());
    }

    @Test
    public void removedAdsOpenMainAfterTwoSeconds() {
        grantLocation();
        // A purchase saved earlier, then a video watched 23 h ago.
        RuntimeEnvironment.getApplication().getSharedPreferences("GPSCamera", Context.MODE_PRIVATE)
                .edit().putBoolean("isAdsRemoved", true).commit();
        AppManager.getInstance().load();
        // Run 0 uses the stored purchase. Run 1 drops the purchase but sets a rewarded video
        // watched 23 h ago. Both must open MainActivity between 1.9 s and 2.1 s, so the recent
        // video works like the purchase.
        for (int run = 0; run < 2; run++) {
            Robolectric.buildActivity(SplashActivity.class).setup();
            idle(1900);
            assertNull(next());
            idle(200);
            assertOpens(MainActivity.class);
            AppManager.getInstance().isAdsRemoved = false;
            AppManager.getInstance().rewardedAdWatchedTime = System.currentTimeMillis() - 23 * 3600 * 1000L;
        }
    }

    @Test
    public void adScreensCloseOnNoFill() throws Exception {
        // Drops every start made while the camera screen opened. The ad screen then must appear
        // only after 9.9 s have passed.
        TestSupport.startMain();
        while (next() != null) ;
        idle(9900);
        assertNull(next());
        idle(200);
        // No country code yet: the video screen.
        Intent intent = next();
        assertEquals(AdVActivity.class.getName(), intent.getComponent().getClassName());
        Activity video = Robolectric.buildActivity(AdVActivity.class, intent).setup().get();
        // The video screen closes itself after no ad is injected.
        idle(0);
        assertTrue(video.isFinishing());

        // A geocoded country other than "am": the interstitial screen.
        MainActivity main = TestSupport.startMain().get();
        Address address = new Address(Locale.US);
        address.setCountryCode("DE");
        // Makes the screen's geocoder return one address with country code DE.
        shadowOf(ReflectionHelpers.<Geocoder>getField(main, "geocoder")).setFromLocation(Collections.singletonList(address));
        main.onLocationChanged(new Location("gps"));
        // The country code is filled in off the looper, so this waits in real time, up to 100 × 50
        // ms.
        for (int i = 0; i < 100 && ReflectionHelpers.getField(main, "countryCode") == null; i++) Thread.sleep(50);
        while (next() != null) ;
        idle(10100);
        intent = next();
        assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
        Activity ad = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        idle(0);
        assertTrue(ad.isFinishing());
    }

    @Test
    public void rewardedVideoStopsInterstitials() {
        // A one-element array, so the anonymous ad can record a show call.
        boolean[] shown = new boolean[1];
        InterstitialAd.setNextAdForTest(new InterstitialAd() {
            @Override
            public void show(Activity activity) {
                shown[0] = true;
            }
        });
        TestSupport.startMain();
        RewardedAd video = new RewardedAd();
        RewardedAd.setNextAdForTest(video);
        idle(10100);
        Intent intent;
        while (!AdVActivity.class.getName().equals((intent = next()).getComponent().getClassName())) ;
        Activity screen = Robolectric.buildActivity(AdVActivity.class, intent).setup().get();
        idle(0);
        // performClick returns true only when a click listener ran.
        assertTrue(screen.findViewById(R.id.btnWatch).performClick());
        // Earning the reward and closing the video finishes the screen and stamps the watch time
        // within the last 5 s.
        video.earnReward();
        video.dismiss();
        assertTrue(screen.isFinishing());
        assertTrue(System.currentTimeMillis() - AppManager.getInstance().rewardedAdWatchedTime < 5000);

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // While that reward is recent, a SHOW_AD broadcast does not show the loaded interstitial.
        broadcasts.sendBroadcast(new Intent(NVApplication.SHOW_AD));
        idle(0);
        assertFalse(shown[0]);
        // Control: without the reward the loaded interstitial shows.
        AppManager.getInstance().rewardedAdWatchedTime = 0;
        broadcasts.sendBroadcast(new Intent(NVApplication.SHOW_AD));
        idle(0);
        assertTrue(shown[0]);
    }

    @Test
    public void timedScreenShowsNoAdWhileVideoRemovesAds() {
        TestSupport.startMain();
        // A video watched 1 h ago. Both ad screens then close at once, and the watch button is
        // disabled.
        AppManager.getInstance().rewardedAdWatchedTime = System.currentTimeMillis() - 3600 * 1000L;
        RewardedAd.setNextAdForTest(new RewardedAd());
        idle(10100);
        Intent intent;
        while (!AdVActivity.class.getName().equals((intent = next()).getComponent().getClassName())) ;
        Activity video = Robolectric.buildActivity(AdVActivity.class, intent).setup().get();
        idle(0);
        assertTrue(video.isFinishing());
        assertFalse(video.findViewById(R.id.btnWatch).isEnabled());
        intent = new Intent(RuntimeEnvironment.getApplication(), AdActivity.class);
        assertTrue(Robolectric.buildActivity(AdActivity.class, intent).setup().get().isFinishing());
        // Control: without the video the interstitial shows.
        boolean[] shown = new boolean[1];
        InterstitialAd.setNextAdForTest(new InterstitialAd() {
            @Override
            public void show(Activity activity) {
                shown[0] = true;
            }
        });
        // With the watch time reset to 0, the same AdActivity intent shows the injected
        // interstitial.
        AppManager.getInstance().rewardedAdWatchedTime = 0;
        Robolectric.buildActivity(AdActivity.class, intent).setup();
        idle(0);
        assertTrue(shown[0]);
    }
}
