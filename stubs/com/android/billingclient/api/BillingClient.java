/*
 * Stand-in for Play Billing Library 5.x's BillingClient (com.android.billingclient.api): not the
 * real library, and no Play Store is reached. It answers unpaid: setup succeeds (OK); product
 * details come for the ids asked (the id as title and description, price "0.00"); there are no
 * purchases; a purchase flow ends in onPurchasesUpdated(USER_CANCELED, null). Every callback is
 * posted on the main looper.
 *
 * Only tests may make it answer paid, through setPaidForTests(true), which main code never calls:
 * then a purchase flow ends OK with a purchase of its product (purchaseState 0, not acknowledged),
 * which later queries of its type report until it is consumed.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static boolean paidForTests;
    /** Purchases made while paid, each as {product type, purchase JSON}. */
    private static final List<String[]> testPurchases = new ArrayList<>();
    private static int testOrderCount;

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.purchasesUpdatedListener = listener;
    }

    /**
     * FOR TESTS ONLY; main code never calls this. true: purchase flows end paid (see the class
     * comment). false (the default): unpaid, and the purchases made while paid are forgotten.
     */
    public static synchronized void setPaidForTests(boolean paid) {
        paidForTests = paid;
        if (!paid) {
            testPurchases.clear();
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                JSONObject json = new JSONObject();
                json.put("productId", sku);
                json.put("type", params.getSkuType());
                json.put("title", sku);
                json.put("description", sku);
                json.put("price", "0.00");
                details.add(new SkuDetails(json.toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String[] purchase : testPurchases) {
                if (purchase[0].equals(params.getProductType())) {
                    purchases.add(toPurchase(purchase[1]));
                }
            }
        }
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> bought = null;
        synchronized (BillingClient.class) {
            if (paidForTests) {
                SkuDetails sku = params.skuDetails;
                if (params.subscriptionUpdateParams != null) {
                    removeTestPurchase(params.subscriptionUpdateParams.oldPurchaseToken);
                }
                try {
                    testOrderCount++;
                    JSONObject json = new JSONObject();
                    json.put("orderId", "TEST." + testOrderCount);
                    json.put("packageName", context.getPackageName());
                    json.put("productId", sku.getSku());
                    json.put("purchaseTime", System.currentTimeMillis());
                    json.put("purchaseState", 0);
                    json.put("purchaseToken", "test-token-" + testOrderCount + "-" + sku.getSku());
                    json.put("acknowledged", false);
                    testPurchases.add(new String[]{sku.getType(), json.toString()});
                    bought = new ArrayList<>();
                    bought.add(toPurchase(json.toString()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        final List<Purchase> purchases = bought;
        mainHandler.post(() -> {
            if (purchasesUpdatedListener != null) {
                purchasesUpdatedListener.onPurchasesUpdated(
                        result(purchases != null ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED), purchases);
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (String[] purchase : testPurchases) {
                if (toPurchase(purchase[1]).getPurchaseToken().equals(params.getPurchaseToken())) {
                    try {
                        purchase[1] = new JSONObject(purchase[1]).put("acknowledged", true).toString();
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    code = BillingResponseCode.OK;
                }
            }
        }
        final int responseCode = code;
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result(responseCode)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean removed;
        synchronized (BillingClient.class) {
            removed = removeTestPurchase(params.getPurchaseToken());
        }
        final int responseCode = removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(() -> listener.onConsumeResponse(result(responseCode), params.getPurchaseToken()));
    }

    private static boolean removeTestPurchase(String purchaseToken) {
        for (int i = 0; i < testPurchases.size(); i++) {
            if (toPurchase(testPurchases.get(i)[1]).getPurchaseToken().equals(purchaseToken)) {
                testPurchases.remove(i);
                return true;
            }
        }
        return false;
    }

    private static Purchase toPurchase(String json) {
        try {
            return new Purchase(json, "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
