// Stand-in for Google Mobile Ads (AdMob): callback for full-screen (interstitial/rewarded) ad events.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {}

    public void onAdDismissedFullScreenContent() {}
}
