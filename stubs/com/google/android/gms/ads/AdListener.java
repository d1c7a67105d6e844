// Plain stand-in for the Google Mobile Ads SDK (not the real SDK): interstitial/banner callbacks.
package com.google.android.gms.ads;

public abstract class AdListener {

    // Ad loaded.
    public void a() {
    }

    // Ad failed to load.
    public void onAdFailedToLoad(int errorCode) {
    }

    // Ad opened (shown).
    public void b() {
    }

    // Ad closed.
    public void c() {
    }

    // Ad clicked through (the person opened the ad, leaving the app).
    public void d() {
    }
}
