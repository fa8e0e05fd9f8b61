/*
 * Settings screen whose buttons write straight into fields of the AppManager singleton; after each
 * click, reloadData redraws the selected state of every button from those fields. Edits are
 * persisted by AppManager.save in onPause, and immediately after a purchase or restore. The
 * remove-ads button starts a purchase through BillingManager, but only once onItemsAvailable has
 * supplied a SkuDetails. onCreate also gives the tail of four format labels a bold font through
 * CustomTypefaceSpan.
 */
package com.dornenex.gpscamera;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.dornenex.gpscamera.utils.AppManager;
import com.dornenex.gpscamera.utils.CustomTypefaceSpan;

import java.util.List;

public class SettingsActivity extends AppCompatActivity {
    private TextView btnRemoveAds;
    private TextView btnMagnetic, btnTrue;
    private TextView btnMetric, btnImperial;
    private TextView btnDateFormat1, btnDateFormat2;
    private TextView btnTimeFormat24, btnTimeFormat12;
    private TextView btnDescriptionDialog;
    private TextView btnCoord1, btnCoord2, btnCoord3, btnCoord4;

    private BillingManager billingManager;
    /**
     * Null until BillingManager reports a non-empty product list; after that, it holds the first
     * product.
     */
    private SkuDetails skuDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_settings);

        // findViews must come first because initListeners and reloadData dereference the fields it
        // fills.
        findViews();
        initListeners();
        reloadData();

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));

        // Bolds the last 10 characters with the arialbd font, e.g. a 25-character label gets a
        // span from 15 to 25. The label must be at least as long as the offset, or start goes
        // negative and setSpan throws. The labels below use 10, 8 and 7.
        SpannableString text = new SpannableString(btnDateFormat1.getText());
        int start = text.length() - 10;
        int end = text.length();
        text.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(SettingsActivity.this, R.font.arialbd)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnDateFormat1.setText(text);

        text = new SpannableString(btnDateFormat2.getText());
        start = text.length() - 10;
        end = text.length();
        text.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(SettingsActivity.this, R.font.arialbd)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnDateFormat2.setText(text);

        text = new SpannableString(btnTimeFormat24.getText());
        start = text.length() - 8;
        end = text.length();
        text.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(SettingsActivity.this, R.font.arialbd)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnTimeFormat24.setText(text);

        text = new SpannableString(btnTimeFormat12.getText());
        start = text.length() - 7;
        end = text.length();
        text.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(SettingsActivity.this, R.font.arialbd)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnTimeFormat12.setText(text);

        btnRemoveAds.setOnClickListener(view -> {
            // A click before billing has reported products shows the retry toast instead of
            // starting a purchase.
            if (skuDetails != null) {
                billingManager.purchaseItem(skuDetails);
            } else {
                Toast.makeText(SettingsActivity.this, "Pleas try again later", Toast.LENGTH_SHORT).show();
            }
        });

        // Hidden when AppManager already records ads as removed.
        btnRemoveAds.setVisibility(!AppManager.getInstance().isAdsRemoved ? View.VISIBLE : View.GONE);

        initBillingLibrary();
    }

    private void initBillingLibrary() {
        billingManager = new BillingManager(SettingsActivity.this, new BillingManager.BillingManagerListener() {

            @Override
            public void onItemsAvailable(List<SkuDetails> products) {
                // An empty product list leaves skuDetails null, so the button keeps showing the
                // toast.
                if (!products.isEmpty()) {
                    SettingsActivity.this.skuDetails = products.get(0);
                }
            }

            @Override
            public void onPurchaseSucceed(Purchase purchase) {
                // Purchase and restore take the same steps: hide the button, set the flag, and
                // save now rather than waiting for onPause.
                btnRemoveAds.setVisibility(View.GONE);
                AppManager.getInstance().isAdsRemoved = true;
                AppManager.getInstance().save();
            }

            @Override
            public void onPurchaseRestored() {
                btnRemoveAds.setVisibility(View.GONE);
                AppManager.getInstance().isAdsRemoved = true;
                AppManager.getInstance().save();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists every setting changed on this screen; the click handlers only update memory.
        AppManager.getInstance().save();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void findViews() {
        btnRemoveAds = findViewById(R.id.btnRemoveAds);
        btnMagnetic = findViewById(R.id.btnMagnetic);
        btnDescriptionDialog = findViewById(R.id.btnDescriptionDialog);
        btnTrue = findViewById(R.id.btnTrue);
        btnMetric = findViewById(R.id.btnMetric);
        btnImperial = findViewById(R.id.btnImperial);
        btnDateFormat1 = findViewById(R.id.btnDateFormat1);
        btnDateFormat2 = findViewById(R.id.btnDateFormat2);
        btnTimeFormat24 = findViewById(R.id.btnTimeFormat24);
        btnTimeFormat12 = findViewById(R.id.btnTimeFormat12);
        btnCoord1 = findViewById(R.id.btnCoord1);
        btnCoord2 = findViewById(R.id.btnCoord2);
        btnCoord3 = findViewById(R.id.btnCoord3);
        btnCoord4 = findViewById(R.id.btnCoord4);
    }

    private void initListeners() {
        findViewById(R.id.btnBack).setOnClickListener(view -> finish());
        // Magnetic and true north write one boolean in opposite ways, so reloadData always shows
        // exactly one of the two as selected.
        btnMagnetic.setOnClickListener(view -> {
            AppManager.getInstance().isTrueNorth = false;
            reloadData();
        });
        btnDescriptionDialog.setOnClickListener(view -> {
            // Unlike the paired buttons, this one flips the current value on each tap.
            AppManager.getInstance().showDescriptionDialog = !AppManager.getInstance().showDescriptionDialog;
            reloadData();
        });
        btnTrue.setOnClickListener(view -> {
            AppManager.getInstance().isTrueNorth = true;
            reloadData();
        });
        btnMetric.setOnClickListener(view -> {
            AppManager.getInstance().isMetric = true;
            reloadData();
        });
        btnImperial.setOnClickListener(view -> {
            AppManager.getInstance().isMetric = false;
            reloadData();
        });
        btnDateFormat1.setOnClickListener(view -> {
            // dateFormatType 0 and 1 map to the two date buttons; any other value would leave both
            // unselected.
            AppManager.getInstance().dateFormatType = 0;
            reloadData();
        });
        btnDateFormat2.setOnClickListener(view -> {
            AppManager.getInstance().dateFormatType = 1;
            reloadData();
        });
        btnTimeFormat24.setOnClickListener(view -> {
            // timeFormatType 0 selects the 24-hour button and 1 the 12-hour button.
            AppManager.getInstance().timeFormatType = 0;
            reloadData();
        });
        btnTimeFormat12.setOnClickListener(view -> {
            AppManager.getInstance().timeFormatType = 1;
            reloadData();
        });
        btnCoord1.setOnClickListener(view -> {
            // cordType values 0 to 3 map in order to btnCoord1 to btnCoord4.
            AppManager.getInstance().cordType = 0;
            reloadData();
        });
        btnCoord2.setOnClickListener(view -> {
            AppManager.getInstance().cordType = 1;
            reloadData();
        });
        btnCoord3.setOnClickListener(view -> {
            AppManager.getInstance().cordType = 2;
            reloadData();
        });
        btnCoord4.setOnClickListener(view -> {
            AppManager.getInstance().cordType = 3;
            reloadData();
        });
    }

    /**
     * Reads every selection from AppManager, never from the buttons, so the screen always mirrors
     * the singleton after any change.
     */
    private void reloadData() {
        btnDescriptionDialog.setSelected(AppManager.getInstance().showDescriptionDialog);

        btnTrue.setSelected(AppManager.getInstance().isTrueNorth);
        btnMagnetic.setSelected(!AppManager.getInstance().isTrueNorth);

        btnMetric.setSelected(AppManager.getInstance().isMetric);
        btnImperial.setSelected(!AppManager.getInstance().isMetric);

        btnDateFormat1.setSelected(AppManager.getInstance().dateFormatType == 0);
        btnDateFormat2.setSelected(AppManager.getInstance().dateFormatType == 1);

        btnTimeFormat24.setSelected(AppManager.getInstance().timeFormatType == 0);
        btnTimeFormat12.setSelected(AppManager.getInstance().timeFormatType == 1);

        btnCoord1.setSelected(AppManager.getInstance().cordType == 0);
        btnCoord2.setSelected(AppManager.getInstance().cordType == 1);
        btnCoord3.setSelected(AppManager.getInstance().cordType == 2);
        btnCoord4.setSelected(AppManager.getInstance().cordType == 3);
    }

    //region Share Methods

    public void btnTell_Click(View v) {
        // Has the public (View) signature that a layout onClick attribute needs; it shares a
        // plain-text message through a chooser.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = "Hey! I found great app. I think you'll enjoy it!\n\nhttps://play.google.com/store/apps/details?id=com.dornenex.gpscamera";
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Share Compass S8"));
    }
    //endregion
}
