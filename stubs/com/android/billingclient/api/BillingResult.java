/*
 * Stand-in for Play Billing Library 5.x's BillingResult (com.android.billingclient.api): not the real
 * library.
 */
package com.android.billingclient.api;

/**
 * Unlike the library's class, this stub keeps only the response code; it has no debug message or
 * its builder setter.
 */
public final class BillingResult {
    private int responseCode;

    public int getResponseCode() {
        return responseCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private int responseCode;

        private Builder() {
        }

        public Builder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public BillingResult build() {
            BillingResult result = new BillingResult();
            result.responseCode = responseCode;
            return result;
        }
    }
}
