// Plain stand-in for the Google Mobile Ads SDK (not the real SDK): initialisation only records
// the app id; rewarded videos are placeholders.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.util.Map;
import java.util.WeakHashMap;

public final class MobileAds {

    private static volatile String appId;
    private static final Map<Context, RewardedVideoAd> REWARDED = new WeakHashMap<Context, RewardedVideoAd>();

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        appId = applicationId;
    }

    // The same instance on every call for this context.
    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        RewardedVideoAd ad = REWARDED.get(context);
        if (ad == null) {
            ad = new PlaceholderRewardedVideoAd(context);
            REWARDED.put(context, ad);
        }
        return ad;
    }
}
