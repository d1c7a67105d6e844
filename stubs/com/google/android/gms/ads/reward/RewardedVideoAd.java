// Plain stand-in for the Google Mobile Ads SDK (not the real SDK): a rewarded video, got from
// MobileAds.getRewardedVideoAdInstance(context).
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {

    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    void loadAd(String adUnitId, AdRequest request);

    boolean isLoaded();

    // Shows the loaded video; does nothing when none is loaded. Showing uses up the video.
    void show();
}
