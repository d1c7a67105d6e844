// Plain stand-in for the Google Mobile Ads SDK (not the real SDK): rewarded video callbacks.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {

    // Video loaded.
    void a();

    // Video ad opened.
    void b();

    // Video started playing.
    void c();

    // Video ad closed.
    void d();

    // The person left the application (clicked through).
    void e();

    // Video played to the end.
    void f();

    // The person earned the reward.
    void onRewarded(RewardItem item);

    // Video failed to load.
    void onRewardedVideoAdFailedToLoad(int errorCode);
}
