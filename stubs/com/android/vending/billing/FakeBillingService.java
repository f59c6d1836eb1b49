// Stand-in for the Play Store billing service (In-app Billing v3; not served here): plain stand-in bound through
// action com.android.vending.billing.InAppBillingService.BIND. It answers UNPAID: no purchases, no SKU details, and a
// buy intent whose screen (FakeBillingActivity) ends cancelled. Only a test's own call to setPurchaseForTest puts a
// purchase here; nothing in the app calls it.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answers the v3 billing calls from one static map of purchase JSON by item type and sku, shared
 * by every bound instance and guarded by the class lock; setPurchaseForTest fills it and
 * consumePurchase removes by token.
 */
public class FakeBillingService extends Service {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Purchase data (the JSON the store returns) by item type, then by sku. */
    private static final Map<String, Map<String, String>> purchases = new LinkedHashMap<>();

    /** For tests only: makes the store report a purchase of sku (token null removes it). Never called by the app. */
    public static synchronized void setPurchaseForTest(String itemType, String sku, String purchaseToken) {
        Map<String, String> ofType = purchases.get(itemType);
        if (ofType == null) purchases.put(itemType, ofType = new LinkedHashMap<>());
        if (purchaseToken == null) {
            ofType.remove(sku);
            return;
        }
        try {
            ofType.put(sku, new JSONObject()
                    .put("orderId", "test-order-" + sku)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", purchaseToken)
                    .toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized String purchaseOf(String type, String sku) {
        Map<String, String> ofType = purchases.get(type);
        return ofType == null ? null : ofType.get(sku);
    }

    private static String tokenOf(String purchaseData) {
        try {
            return new JSONObject(purchaseData).getString("purchaseToken");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            // Always an empty list, whatever skus are asked for, unlike the Play Store, which
            // returns one JSON entry per known sku.
            result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            if (purchaseOf(type, sku) != null) {
                result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                return result;
            }
            Intent screen = new Intent(FakeBillingService.this, FakeBillingActivity.class);
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(FakeBillingService.this, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (FakeBillingService.class) {
                Map<String, String> ofType = purchases.get(type);
                if (ofType != null) {
                    for (Map.Entry<String, String> purchase : ofType.entrySet()) {
                        skus.add(purchase.getKey());
                        data.add(purchase.getValue());
                        // An empty signature for each purchase, unlike the Play Store, which signs
                        // purchase data with the app's key.
                        signatures.add("");
                    }
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (FakeBillingService.class) {
                for (Map<String, String> ofType : purchases.values()) {
                    for (Map.Entry<String, String> purchase : ofType.entrySet()) {
                        if (purchaseToken.equals(tokenOf(purchase.getValue()))) {
                            ofType.remove(purchase.getKey());
                            return RESULT_OK;
                        }
                    }
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
