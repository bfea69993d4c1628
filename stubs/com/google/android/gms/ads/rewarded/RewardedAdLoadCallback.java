/*
 * Stand-in for Google Mobile Ads' RewardedAdLoadCallback: not the real SDK. The stand-in
 * RewardedAd.load only ever calls onAdFailedToLoad (no fill).
 */
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdLoaded(RewardedAd ad) {
    }
}
