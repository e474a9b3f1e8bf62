// Stand-in for Google Mobile Ads (AdMob): RewardedAd. Loads at once on the main looper; show()
// reports "showed", grants a reward of 1, then "dismissed"; an ad can be shown only once.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private FullScreenContentCallback callback;
    private boolean shown;

    private RewardedAd() {}

    public static void load(Context context, String adUnitId, AdRequest request,
            RewardedAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty())
                loadCallback.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit ID."));
            else
                loadCallback.onAdLoaded(new RewardedAd());
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        if (shown)
            return;
        shown = true;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (callback != null)
                callback.onAdShowedFullScreenContent();
        });
        main.post(() -> rewardListener.onUserEarnedReward(() -> 1));
        main.post(() -> {
            if (callback != null)
                callback.onAdDismissedFullScreenContent();
        });
    }
}
