// Stand-in for Google Mobile Ads (AdMob): InterstitialAd. Loads at once on the main looper; show()
// reports "showed" then "dismissed", and an ad can be shown only once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    private FullScreenContentCallback callback;
    private boolean shown;

    private InterstitialAd() {}

    public static void load(Context context, String adUnitId, AdRequest request,
            InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty())
                loadCallback.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit ID."));
            else
                loadCallback.onAdLoaded(new InterstitialAd());
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        if (shown)
            return;
        shown = true;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (callback != null)
                callback.onAdShowedFullScreenContent();
        });
        main.post(() -> {
            if (callback != null)
                callback.onAdDismissedFullScreenContent();
        });
    }
}
