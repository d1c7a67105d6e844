// Plain stand-in for the Mintegral SDK (not the real SDK): an interstitial shown as a placeholder
// dialog. preload() makes it ready at once, and it stays ready: a show does not use it up.
package com.mintegral.msdk.out;

import android.content.Context;

import adplaceholder.PlaceholderAdDialog;

import java.util.Map;

public class MTGInterstitialHandler {

    private final Context context;
    private InterstitialListener listener;
    private boolean loaded;

    public MTGInterstitialHandler(Context context, Map<String, Object> properties) {
        this.context = context;
    }

    public void setInterstitialListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public void preload() {
        loaded = true;
        if (listener != null) {
            listener.onInterstitialLoadSuccess();
        }
    }

    public void show() {
        if (!loaded) {
            if (listener != null) {
                listener.onInterstitialShowFail("no ad loaded");
            }
            return;
        }
        PlaceholderAdDialog.showInterstitial(context, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialAdClick();
                    listener.onInterstitialClosed();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialClosed();
                }
            }
        });
        if (listener != null) {
            listener.onInterstitialShowSuccess();
        }
    }
}
