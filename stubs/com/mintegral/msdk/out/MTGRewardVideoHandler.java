// Plain stand-in for the Mintegral SDK (not the real SDK): a rewarded video shown as a
// placeholder dialog. load() makes it ready at once; showing uses it up (call load() again).
package com.mintegral.msdk.out;

import android.content.Context;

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
        loaded = true;
        if (listener != null) {
            listener.onLoadSuccess(unitId);
        }
        if (listener != null) {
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
        PlaceholderAdDialog.show(context,
                PlaceholderAdDialog.REWARDED_TITLE, PlaceholderAdDialog.REWARDED_MESSAGE,
                PlaceholderAdDialog.WATCHED, new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onVideoComplete(unitId);
                        }
                        if (listener != null) {
                            listener.onAdClose(true, "", 1f);
                        }
                    }
                },
                PlaceholderAdDialog.CLOSE, new Runnable() {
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
