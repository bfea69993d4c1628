/*
 * Stand-in for Google Mobile Ads' RewardItem: not the real SDK. Only named as a parameter type;
 * no reward is ever given.
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
