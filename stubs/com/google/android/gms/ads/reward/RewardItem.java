// Plain stand-in for the Google Mobile Ads SDK (not the real SDK): what a watched video earns;
// the app only receives it.
package com.google.android.gms.ads.reward;

public final class RewardItem {
}
