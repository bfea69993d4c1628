/*
 * Stand-in for Google Mobile Ads' LoadAdError: not the real SDK. Every ad load of the stand-ins
 * ends with one of these (code 3, no fill). The three-argument constructor is the stand-in's own
 * (the real one also takes a cause and a ResponseInfo); the app never constructs one.
 */
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
