/*
 * Stand-in for the AdMob mediation adapter class (com.google.ads.mediation.admob.AdMobAdapter):
 * not the real SDK. Only its class is named, as the key of the "npa" network extras.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
