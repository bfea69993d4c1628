/*
 * Stand-in for Play Billing Library 5.x's ConsumeResponseListener (com.android.billingclient.api): not the real
 * library.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
