// Plain stand-in for the Google Mobile Ads SDK (not the real SDK): the rewarded video returned by
// MobileAds.getRewardedVideoAdInstance(context), shown as a placeholder dialog. Ready as soon as loadAd is called.
package com.google.android.gms.ads;

import android.content.Context;

import adplaceholder.PlaceholderAdDialog;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

final class PlaceholderRewardedVideoAd implements RewardedVideoAd {

    private final Context context;
    private RewardedVideoAdListener listener;
    private boolean loaded;

    PlaceholderRewardedVideoAd(Context context) {
        this.context = context;
    }

    @Override
    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd(String adUnitId, AdRequest request) {
        // Ready at once, with onRewardedVideoAdLoaded fired synchronously and the unit id and
        // request ignored; the real SDK loads over the network and may report
        // onRewardedVideoAdFailedToLoad instead.
        loaded = true;
        if (listener != null) {
            listener.onRewardedVideoAdLoaded();
        }
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        PlaceholderAdDialog.showRewarded(context, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRewardedVideoCompleted();
                    listener.onRewarded(new RewardItem());
                    listener.onRewardedVideoAdClosed();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRewardedVideoAdClosed();
                }
            }
        });
        if (listener != null) {
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoStarted();
        }
    }
}
