/*
 * Stand-in for Google's mobile ads SDK (com.google.android.gms.ads), which no registry serves:
 * an ad request, built with AdRequest.Builder.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
