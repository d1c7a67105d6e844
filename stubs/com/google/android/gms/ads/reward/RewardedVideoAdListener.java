// Plain stand-in for the Google Mobile Ads SDK (not the real SDK): rewarded video callbacks.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {

    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdOpened();

    void onRewardedVideoStarted();

    void onRewardedVideoAdClosed();

    // Clicked through.
    void onRewardedVideoAdLeftApplication();

    // Played to the end.
    void onRewardedVideoCompleted();

    void onRewarded(RewardItem item);

    void onRewardedVideoAdFailedToLoad(int errorCode);
}
