/*
 * Stand-in for Play Billing Library 5.x's SkuDetails (com.android.billingclient.api): not the real
 * library. Built, as the real one, from the product's JSON. The stand-in BillingClient gives each
 * product asked for its id as title and description and the price "0.00"; the other fields are
 * empty.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    private final JSONObject parsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        originalJson = jsonSkuDetails;
        parsedJson = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String getTitle() {
        return parsedJson.optString("title");
    }

    public String getDescription() {
        return parsedJson.optString("description");
    }

    public String getPrice() {
        return parsedJson.optString("price");
    }

    public String getSubscriptionPeriod() {
        return parsedJson.optString("subscriptionPeriod");
    }

    public String getIntroductoryPrice() {
        return parsedJson.optString("introductoryPrice");
    }

    public String getIntroductoryPricePeriod() {
        return parsedJson.optString("introductoryPricePeriod");
    }

    public int getIntroductoryPriceCycles() {
        return parsedJson.optInt("introductoryPriceCycles");
    }

    String getType() {
        return parsedJson.optString("type");
    }
}
