/*
 * Stand-in for Google Mobile Ads' InterstitialAdLoadCallback: not the real SDK. The stand-in
 * InterstitialAd.load only ever calls onAdFailedToLoad (no fill).
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdLoaded(InterstitialAd ad) {
    }
}
