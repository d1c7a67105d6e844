// Plain stand-in for the Mintegral SDK (not the real SDK): an interstitial shown as a placeholder
// dialog. preload() makes it ready at once; showing uses it up and it is not reloaded by itself
// (call preload() again).
package com.mintegral.msdk.out;

import android.content.Context;

import java.util.Map;

public class MTGInterstitialHandler {

    private final Context context;
    private final Object unitId;
    private InterstitialListener listener;
    private boolean loaded;

    public MTGInterstitialHandler(Context context, Map<String, Object> properties) {
        this.context = context;
        this.unitId = properties == null ? null : properties.get("unit_id");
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
        loaded = false;
        PlaceholderAdDialog.show(context,
                PlaceholderAdDialog.INTERSTITIAL_TITLE, PlaceholderAdDialog.INTERSTITIAL_MESSAGE,
                PlaceholderAdDialog.OPEN_AD, new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onInterstitialAdClick();
                        }
                        if (listener != null) {
                            listener.onInterstitialClosed();
                        }
                    }
                },
                PlaceholderAdDialog.CLOSE, new Runnable() {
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
