// Plain stand-in for the Google Mobile Ads SDK (not the real SDK): a full-screen ad shown as a
// placeholder dialog. No network: the ad is ready as soon as loadAd is called.
package com.google.android.gms.ads;

import android.content.Context;

import adplaceholder.PlaceholderAdDialog;

public final class InterstitialAd {

    private final Context context;
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    // Shows the loaded ad; does nothing when none is loaded. Showing uses up the ad.
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        PlaceholderAdDialog.showInterstitial(context, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLeftApplication();
                    listener.onAdClosed();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        });
        if (listener != null) {
            listener.onAdOpened();
        }
    }
}
