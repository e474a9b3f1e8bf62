// Stand-in for Unity Ads: listener for UnityAds.show.
package com.unity3d.ads;

public interface IUnityAdsShowListener {
    void onUnityAdsShowStart(String placementId);

    void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message);

    void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state);

    /**
     * This stub's show never calls this, unlike Unity Ads, which calls it when the user clicks the
     * ad.
     */
    void onUnityAdsShowClick(String placementId);
}
