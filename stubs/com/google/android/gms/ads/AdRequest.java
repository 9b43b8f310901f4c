package com.google.android.gms.ads;

import android.os.Bundle;

/** Stand-in for an ad request; the stand-in ad service serves nothing, so it carries nothing. */
public final class AdRequest {

    public static final class Builder {
        /**
         * Drops the extras; the real builder adds them to the request.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
