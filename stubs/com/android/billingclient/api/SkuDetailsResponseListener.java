/*
 * Stand-in for Play Billing Library 5.x's SkuDetailsResponseListener (com.android.billingclient.api): not the real
 * library.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
