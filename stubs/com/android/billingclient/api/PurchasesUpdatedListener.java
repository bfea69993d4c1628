/*
 * Stand-in for Play Billing Library 5.x's PurchasesUpdatedListener (com.android.billingclient.api): not the real
 * library.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
