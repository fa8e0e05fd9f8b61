/*
 * Connects to Google Play billing when built and, once setup succeeds, asks for the remove-ads
 * product's details and for owned purchases, handing results to the listener. Purchases started
 * with purchaseItem come back through onPurchasesUpdated, where only completed ones are passed on.
 * The activity, the listener and the product id are fixed at construction, and every result
 * arrives later in a billing callback. purchaseItem takes the SkuDetails delivered to
 * onItemsAvailable.
 */
package com.dornenex.gpscamera;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Collections;
import java.util.List;

/**
 * Google Play billing for the remove-ads product. Without a store the setup fails and nothing is
 * reported, so the app stays unpaid.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * onPurchaseRestored can fire more than once when several owned purchases include the
     * remove-ads product.
     */
    public interface BillingManagerListener {
        void onItemsAvailable(List<SkuDetails> products);

        void onPurchaseSucceed(Purchase purchase);

        void onPurchaseRestored();
    }

    private final Activity activity;
    private final BillingManagerListener listener;
    private final BillingClient billingClient;
    private final String removeAdsSku;

    public BillingManager(Activity activity, BillingManagerListener listener) {
        this.activity = activity;
        this.listener = listener;
        // The product id is read once here and used by both the details query and the
        // owned-purchase match.
        removeAdsSku = activity.getString(R.string.remove_ads_sku);

        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Both queries run only after an OK setup; any other code means no product list
                // and no restore.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProducts();
                    queryOwnedPurchases();
                }
            }

            // Nothing reconnects here, so a dropped connection is not set up again by this class.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void queryProducts() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(removeAdsSku))
                .setType(BillingClient.SkuType.INAPP)
                .build();
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            // On an error or a null list the listener is not called; an empty list is still passed
            // on.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                listener.onItemsAvailable(skuDetailsList);
            }
        });
    }

    /**
     * An owned remove-ads purchase restores the unlock, e.g. after a reinstall.
     */
    private void queryOwnedPurchases() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
            // The listener is told once for each matching purchase, not once in total.
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && purchase.getProducts().contains(removeAdsSku)) {
                    listener.onPurchaseRestored();
                }
            }
        });
    }

    public void purchaseItem(SkuDetails skuDetails) {
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        // The outcome of the flow does not come back here; it arrives in onPurchasesUpdated.
        billingClient.launchBillingFlow(activity, params);
    }

    /**
     * A new purchase is acknowledged first and reported once that succeeds; an acknowledged one
     * is reported at once.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A cancelled or failed flow, or a null list, is dropped without telling the listener.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) return;

        for (Purchase purchase : purchases) {
            // Pending purchases are skipped here and reported only if a later update shows them as
            // purchased.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;

            if (purchase.isAcknowledged()) {
                listener.onPurchaseSucceed(purchase);
            } else {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(params, result -> {
                    // If the acknowledgement fails, the purchase is not reported, so the listener
                    // never hears of it from this update.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        listener.onPurchaseSucceed(purchase);
                    }
                });
            }
        }
    }
}
