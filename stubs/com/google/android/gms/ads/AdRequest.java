/*
 * Stand-in for Google Mobile Ads' AdRequest and AdRequest.Builder: not the real SDK. No request
 * is ever sent, so the network extras (the "npa" flag) are accepted and not used.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder() {
        }

        /** The real parameter type is Class&lt;? extends MediationExtrasReceiver&gt;. */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
