// Plain stand-in for the Google Mobile Ads SDK (not the real SDK): interstitial/banner callbacks.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    // Shown.
    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    // Clicked through: the person opened the ad, leaving the app.
    public void onAdLeftApplication() {
    }
}
