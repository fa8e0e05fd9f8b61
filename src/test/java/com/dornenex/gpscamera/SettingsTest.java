/*
 * Tests the settings screen: choosing among its options, showing a toast when the store cannot be
 * reached, sharing the app, and the remove-ads purchase. Options picked here must take effect on
 * the camera screen after a pause, because startMain reloads AppManager from what was stored. The
 * purchase path is driven by calling the private BillingManager's listener directly with
 * hand-built Purchase objects.
 */
package com.dornenex.gpscamera;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private ActivityController<SettingsActivity> open() {
        // Grants permissions and reloads AppManager from the stored defaults before the screen
        // reads them, so the first coordinate option starts selected.
        TestSupport.device();
        return Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    @Test
    public void optionsAreSavedOnPauseAndUsedByTheCameraScreen() {
        ActivityController<SettingsActivity> controller = open();
        SettingsActivity activity = controller.get();
        assertTrue(activity.findViewById(R.id.btnCoord1).isSelected());
        activity.findViewById(R.id.btnCoord2).performClick();
        activity.findViewById(R.id.btnTimeFormat12).performClick();
        activity.findViewById(R.id.btnDateFormat2).performClick();
        // Each option group behaves like a radio pair: selecting one button deselects the other.
        assertTrue(activity.findViewById(R.id.btnCoord2).isSelected());
        assertFalse(activity.findViewById(R.id.btnCoord1).isSelected());
        assertTrue(activity.findViewById(R.id.btnTimeFormat12).isSelected());
        assertFalse(activity.findViewById(R.id.btnTimeFormat24).isSelected());
        // Pausing stores the choices. The camera screen built next must read them back.
        controller.pause();

        // startMain reloads AppManager from the stored settings.
        MainActivity main = TestSupport.startMain().get();
        Location location = new Location("gps");
        location.setLatitude(40.7128);
        location.setLongitude(-74.006);
        // Feeds a fix straight into the screen's location callback. Idling then lets the labels
        // update.
        main.onLocationChanged(location);
        shadowOf(Looper.getMainLooper()).idle();
        // With the second coordinate option, the latitude 40.7128 shows as decimal degrees to six
        // places with a degree sign.
        assertEquals("40.712800°", ((TextView) main.findViewById(R.id.txtLat)).getText().toString());
        // The 12-hour option gives times such as 09:05 PM.
        assertTrue(((TextView) main.findViewById(R.id.txtTime)).getText().toString().matches("\\d\\d:\\d\\d [AP]M"));
    }

    @Test
    public void unpaidToastTellAFriendAndBack() {
        SettingsActivity activity = open().get();
        // Runs the tasks posted during setup before the button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btnRemoveAds).performClick();
        // With no billing store connected, Remove Ads only shows this toast.
        assertEquals("Pleas try again later", ShadowToast.getTextOfLatestToast());

        ArrayList<View> found = new ArrayList<>();
        // The share entry is found by its visible text. The first match is tapped.
        activity.getWindow().getDecorView().findViewsWithText(found, "Tell a friend", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing starts a chooser around a plain-text send intent.
        assertEquals("text/plain", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void acknowledgedPurchaseHidesTheButtonAndIsSaved() throws Exception {
        SettingsActivity activity = open().get();
        // Reads the activity's private billing manager so its purchase listener can be called
        // directly.
        BillingManager billing = ReflectionHelpers.getField(activity, "billingManager");
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // A purchase JSON cut off before its acknowledged value. The two calls below append false
        // and true to it.
        String json = "{\"productId\":\"remove_ads\",\"purchaseToken\":\"t\",\"purchaseState\":0,\"acknowledged\":";

        // Not yet acknowledged: without a store the acknowledgement fails, so nothing is unlocked.
        billing.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(json + "false}", "")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRemoveAds).getVisibility());

        // An acknowledged purchase unlocks at once, without idling. It hides the button and stores
        // isAdsRemoved in the GPSCamera preferences.
        billing.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(json + "true}", "")));
        assertEquals(View.GONE, activity.findViewById(R.id.btnRemoveAds).getVisibility());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("GPSCamera", 0).getBoolean("isAdsRemoved", false));
    }
}
