/*
 * Wraps the IabHelper in-app billing utility for native game code. The IabHelper is built in
 * onCreate and disposed in onDestroy. Every public call returns quietly until onCreate has run,
 * and otherwise posts its work to the UI thread. Results flow back through static native
 * callbacks: setupFinished after startSetup, inventoryUpdated after an inventory query, and
 * productPurchased after a purchase or when an owned item is found. The last queried Inventory is
 * cached for getPurchase and the already-owned path, and purchase-flow results arrive through
 * onActivityResult, matched on requestCode.
 */
package com.dalbelio.googleplaybilling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.dalbelio.googleplaybilling.util.IabHelper;
import com.dalbelio.googleplaybilling.util.IabResult;
import com.dalbelio.googleplaybilling.util.Inventory;
import com.dalbelio.googleplaybilling.util.Purchase;
import com.dalbelio.googleplaybilling.util.SkuDetails;
import com.dalbelio.helpers.BasicHelper;

import java.util.ArrayList;
import java.util.List;

public class GooglePlayBillingHelper extends BasicHelper {

    private static final String TAG = "GooglePlayBillingHelper";

    private Activity activity = null;
    private IabHelper iabHelper = null;
    private String googleBillingPublicAPIKey = null;
    /**
     * Matched in onActivityResult to separate purchase-flow results from other activity results.
     */
    private int requestCode = 0;
    /**
     * Holds the last successful inventory query. It is null until one completes, which makes
     * getPurchase return null and sends an owned-item purchase into a fresh query.
     */
    private Inventory inventory = null;

    public GooglePlayBillingHelper(final Activity activity, final int requestCode, final String googleBillingPublicAPIKey) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.googleBillingPublicAPIKey = googleBillingPublicAPIKey;
    }

    @Override
    public void onCreate(final Activity activity, final Bundle bundle) {
        super.onCreate(activity, bundle);
        iabHelper = new IabHelper(activity, googleBillingPublicAPIKey);
        iabHelper.enableDebugLogging(false);
    }

    @Override
    public void onDestroy(final Activity activity) {
        super.onDestroy(activity);

        if (iabHelper != null) {
            try {
                // If an async operation is still running, dispose throws and disposal is deferred
                // until that operation ends.
                iabHelper.dispose();
            }
            catch (IabHelper.IabAsyncInProgressException e) {
                iabHelper.disposeWhenFinished();
            }
        }
    }

    public void setup() {
        if (iabHelper == null) {
            return;
        }

        // Every IabHelper call is made on the UI thread, whatever thread the native caller uses.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        @Override
                        public void onIabSetupFinished(IabResult iabResult) {
                            boolean success = iabResult.isSuccess();
                            if (!success) {
                                Log.e(TAG, iabResult.getMessage());
                            }

                            // The native side is told in both outcomes; failures are also logged.
                            setupFinished(success);
                        }
                    });
                }
                catch (IllegalStateException exception) {
                    // When startSetup throws this, it is only logged and setupFinished is never
                    // called.
                    Log.w(TAG, exception.getMessage());
                }
            }
        });
    }

    public void updateInventory(final List<String> skus) {
        if (iabHelper == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The true flag requests SKU details for the listed skus along with owned
                    // purchases.
                    iabHelper.queryInventoryAsync(true, skus, null, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            // Failed queries are dropped: inventoryUpdated is not called and the
                            // cached inventory stays as it was.
                            if (result.isSuccess() && inventory != null) {
                                onInventoryUpdated(inventory, skus);
                            }
                        }
                    });
                }
                catch (IabHelper.IabAsyncInProgressException exception) {
                }
                catch (IllegalStateException exception) {
                    Log.w(TAG, exception.getMessage());
                }
            }
        });
    }

    private void onInventoryUpdated(final Inventory inventory, List<String> productIDs) {
        this.inventory = inventory;

        // Only SKUs with details are reported, in request order: asking for [a, b] when only a has
        // details sends [a]. A null productIDs list sends null, as happens after the owned-item
        // re-query.
        List<SkuDetails> skusDetails = null;
        if (productIDs != null) {
            skusDetails = new ArrayList<SkuDetails>();
            for (String productID : productIDs) {
                SkuDetails skuDetail = inventory.getSkuDetails(productID);
                if (skuDetail != null) {
                    skusDetails.add(skuDetail);
                }
            }
        }
        inventoryUpdated(skusDetails);
    }

    public void purchaseItem(final String sku) {
        if (iabHelper == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Launched as a one-time in-app item with no developer payload (the final
                    // null); the result returns through onActivityResult under requestCode.
                    iabHelper.launchPurchaseFlow(activity, sku, IabHelper.ITEM_TYPE_INAPP,
                            null, requestCode, new IabHelper.OnIabPurchaseFinishedListener() {
                                @Override
                                public void onIabPurchaseFinished(IabResult iabResult, Purchase purchase) {
                                    if (iabResult.isSuccess()) {
                                        if (verifyDeveloperPayload(purchase)) {
                                            productPurchased(purchase);
                                        }
                                    }
                                    else {
                                        // 7: item already owned
                                        if (iabResult.getResponse() == 7) {
                                            // An owned item is delivered only if the cached
                                            // inventory already holds it; otherwise the inventory
                                            // is re-queried so a later attempt can find it.
                                            if (inventory != null && inventory.hasPurchase(sku)) {
                                                purchase = inventory.getPurchase(sku);
                                                SkuDetails skuDetails = inventory.getSkuDetails(sku);
                                                // Reads price and currency from the cached SKU
                                                // details and reports the purchase's signature and
                                                // JSON to AppsFlyer before delivering it as if newly
                                                // bought.
                                                AppsFlyerLib.getInstance().validateAndTrackInAppPurchase(activity,
                                                        googleBillingPublicAPIKey,
                                                        purchase.getSignature(),
                                                        purchase.getOriginalJson(),
                                                        skuDetails.getPrice(),
                                                        skuDetails.getPriceCurrencyCode(), null);
                                                productPurchased(purchase);
                                            }
                                            else {
                                                // With a null list the query reports null to
                                                // inventoryUpdated, but the new inventory still
                                                // replaces the cache.
                                                updateInventory(null);
                                            }
                                        }
                                    }
                                }
                            }, null);
                }
                catch (IabHelper.IabAsyncInProgressException exception) {
                }
            }
        });
    }

    public Purchase getPurchase(String sku) {
        // Returns null before onCreate or before any successful query; otherwise it returns the
        // cached inventory's purchase for sku, which can lag behind purchases made since.
        if (iabHelper == null || inventory == null) {
            return null;
        }

        return (inventory.getPurchase(sku));
    }

    public static native void setupFinished(boolean success);

    public static native void inventoryUpdated(List<SkuDetails> productsDetails);

    public static native void productPurchased(Purchase purchase);

    public void consume(final Purchase purchase) {
        if (iabHelper == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // No completion listener is given, so the native side is not told when
                    // consumption ends; a call made while another async operation runs is dropped.
                    iabHelper.consumeAsync(purchase, null);
                }
                catch (IabHelper.IabAsyncInProgressException exception) {
                }
            }
        });
    }

    public void consumeMultiple(final List<Purchase> purchases) {
        if (iabHelper == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Works like consume, but sends the whole batch in one async call.
                    iabHelper.consumeAsync(purchases, null);
                }
                catch (IabHelper.IabAsyncInProgressException exception) {
                }
            }
        });
    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Only purchase-flow results are handled here; false is returned in every case.
        if (requestCode == this.requestCode) {
            iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
        return false;
    }

    private boolean verifyDeveloperPayload(Purchase purchase) {
        String payload = purchase.getDeveloperPayload();
        return true;
    }
}
