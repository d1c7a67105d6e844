// Plain stand-in for the Mintegral SDK (not the real SDK): a rewarded video shown as a
// placeholder dialog. load() makes it ready at once; showing uses it up (call load() again).
package com.mintegral.msdk.out;

import android.content.Context;

import adplaceholder.PlaceholderAdDialog;

public class MTGRewardVideoHandler {

    private final Context context;
    private final String unitId;
    private RewardVideoListener listener;
    private boolean loaded;

    public MTGRewardVideoHandler(Context context, String unitId) {
        this.context = context;
        this.unitId = unitId;
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        // Ready at once, with both success callbacks fired synchronously; the real SDK downloads
        // the video over the network first and may report onVideoLoadFail, which this stub never
        // calls.
        loaded = true;
        if (listener != null) {
            listener.onLoadSuccess(unitId);
            listener.onVideoLoadSuccess(unitId);
        }
    }

    public boolean isReady() {
        return loaded;
    }

    public void show(String rewardId) {
        if (!loaded) {
            if (listener != null) {
                listener.onShowFail("no video loaded");
            }
            return;
        }
        loaded = false;
        PlaceholderAdDialog.showRewarded(context, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoComplete(unitId);
                    listener.onAdClose(true, "", 1f);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdClose(false, "", 0f);
                }
            }
        });
        if (listener != null) {
            listener.onAdShow();
        }
    }
}
