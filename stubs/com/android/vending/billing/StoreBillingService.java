/*
 * Stand-in for the store's billing service (Google Play, another app on a phone), which is not
 * rebuilt. It answers as the store does for a user who has bought nothing: only a test's own call
 * to own() makes a product owned. Its buy intent opens the store's purchase screen, whose answer
 * a run gives as the store would.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class StoreBillingService extends IInAppBillingService.Stub {

    // the store's catalogue: product id and price
    private final Map<String, String> prices = Collections.singletonMap("erweiterung", "1,99 €");

    private final ArrayList<String> owned = new ArrayList<>();

    private final Context context;

    public StoreBillingService(Context context) {
        this.context = context;
    }

    public void own(String sku) {
        owned.add(sku);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        for (String sku : owned) {
            data.add("{\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku + "\",\"purchaseState\":0}");
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned));
        // Play also returns INAPP_DATA_SIGNATURE_LIST, and its purchase records carry an orderId,
        // purchaseToken and purchaseTime; this stub gives neither and ignores apiVersion, type and
        // continuationToken.
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return bundle;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (prices.containsKey(sku)) {
                // Play's details also carry type, title, description and price_amount_micros,
                // while this stub gives only productId and price.
                details.add("{\"productId\":\"" + sku + "\",\"price\":\"" + prices.get(sku) + "\"}");
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (owned.contains(sku)) {
            // 7: item already owned
            bundle.putInt("RESPONSE_CODE", 7);
        } else if (!prices.containsKey(sku)) {
            // 4: item unavailable
            bundle.putInt("RESPONSE_CODE", 4);
        } else {
            Intent purchase = new Intent("com.android.vending.billing.PURCHASE")
                    .setPackage("com.android.vending")
                    .putExtra("productId", sku);
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        }
        return bundle;
    }
}
