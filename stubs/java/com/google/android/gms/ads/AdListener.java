/*
 * Stand-in for Google's mobile ads SDK (com.google.android.gms.ads), which no registry serves:
 * the listener an InterstitialAd reports to.
 */
package com.google.android.gms.ads;

/**
 * Lacks the SDK's onAdOpened and onAdLeftApplication callbacks.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
