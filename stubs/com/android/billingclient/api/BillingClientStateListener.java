/*
 * Stand-in for Play Billing Library 5.x's BillingClientStateListener (com.android.billingclient.api): not the real
 * library.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
