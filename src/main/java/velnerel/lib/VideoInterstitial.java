/*
 * Rotates rewarded video playback between a Unity Ads placement and an AdMob rewarded ad,
 * reporting the result through the abstract onCompleted. isAvailable advances indexAD to the next
 * ready source, and show then plays the source at that same index. isAvailable must therefore be
 * called before show. The AdMob ad is cached in mAd and loaded on the UI thread, with
 * bAdmobLoading preventing a second request while one is pending. The cache is cleared after the
 * ad is dismissed or the reward is earned, so the next availability check starts a fresh load.
 */
package velnerel.lib;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

public abstract class VideoInterstitial 
{
	private final Activity mActivity;
	/**
	 * Called with true for a fully watched Unity ad or an AdMob reward with a positive amount;
	 * other outcomes call it with false or not at all.
	 */
	public abstract void onCompleted(boolean bCompleted);
	private boolean bUnityAds = false;
	private String strUnityZoneID;
	/**
	 * Rotation cursor shared by isAvailable and show; its value modulo MAX_ADS selects the source.
	 */
	int indexAD = 0;
	
	private RewardedAd mAd;
	private String mStrRewardAdsUnitID;
	private boolean bAdmobLoading = false;
	
	public VideoInterstitial(Activity activity)
	{
		mActivity = activity;
	}
	
	public void onPause()
	{
	}
	
	public void onResume()
	{
	}
	
	public void onDestroy()
	{

	}
	
	final static int typeVungle	  = 0;
	final static int typeUnityAd  = 1;
	final static int typeAdColony = 2;
	final static int typeChartBoost = 3;
	final static int typeInMobi   = 4;
	final static int typeAdMob    = 5;
	final static int typeAppLovin = 6;

	/**
	 * Only typeUnityAd and typeAdMob are handled; every other slot is reported unavailable and
	 * shows nothing.
	 */
	final static int MAX_ADS = 7;
	
	public void show()
	{
		switch(indexAD%MAX_ADS)
		{
		case typeUnityAd	:showUnityAds();break;
		case typeAdMob	:showAdmobRewardVideo();break;
		}
	}

	/**
	 * indexAD is incremented before each test, so the search starts after the last source used.
	 * Seven tries cover every slot once: from 1 it checks 2, 3, 4 and then 5, stopping at AdMob if
	 * its ad is loaded.
	 */
	public boolean isAvailable()
	{
		int i, j;
		for(j = 0 ; j < MAX_ADS ; j ++)
		{
			indexAD++;
			i = indexAD % MAX_ADS;
			if(isAvailable(i))	return true;
		}
		return false;		
	}
	
	private boolean isAvailable(int i)
	{
		switch(i)
		{
		case typeUnityAd	:return bUnityAds && UnityAds.isInitialized();
		case typeAdMob	:
			// A missing AdMob ad triggers a load, so each availability poll also prefetches for a
			// later call.
			if(mAd != null) return true;
			loadAdmob();
			return false;
		}
		
		return false;
	}
	public void initUnityAds(String gameID, String zoneID) 
	{		
		// Only the first call takes effect; later game or zone IDs are ignored.
		if(bUnityAds) return;
		
		bUnityAds = true;
		strUnityZoneID = zoneID;
		
		UnityAds.initialize(mActivity, gameID, false);
	}
	
	private void showUnityAds() 
	{
		
		UnityAds.show(mActivity, strUnityZoneID, new IUnityAdsShowListener() {
			
			@Override
			public void onUnityAdsShowStart(String placementId) {
			}
			
			@Override
			public void onUnityAdsShowFailure(String placementId, 
					UnityAds.UnityAdsShowError error, String message) 
			{
				
			}
			
			@Override
			public void onUnityAdsShowComplete(String placementId, 
					UnityAds.UnityAdsShowCompletionState state) 
			{
				// A skipped ad reports false, and a show failure never reaches onCompleted.
				onCompleted(state == UnityAds.UnityAdsShowCompletionState.COMPLETED);
			}
			
			@Override
			public void onUnityAdsShowClick(String placementId) 
			{

			}
		});
	}
	
	public void initAdmobReward(String strUnitId)
	{
		mStrRewardAdsUnitID = strUnitId;
		loadAdmob();
	}
	
	private void loadAdmob()
	{
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() 
			{
				// Both fields are read and set inside the UI-thread runnable, so repeated calls
				// collapse into at most one pending request.
				if(mAd != null || bAdmobLoading) return;
				
				bAdmobLoading = true;
				try {
			        RewardedAd.load(mActivity, mStrRewardAdsUnitID, 
	                        new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
	                    @Override
	                    public void onAdFailedToLoad(LoadAdError loadAdError) 
	                    {
	                        mAd = null;
	                        bAdmobLoading = false;
	                        super.onAdFailedToLoad(loadAdError);
	                    }
	
	                    @Override
	                    public void onAdLoaded(RewardedAd rewardedAd) 
	                    {
	                        mAd = rewardedAd;
	                        mAd.setFullScreenContentCallback(new FullScreenContentCallback() {
	                            @Override
	                            public void onAdDismissedFullScreenContent() 
	                            {
	                                super.onAdDismissedFullScreenContent();
	                                // Clearing on dismissal lets the next isAvailable start a new
	                                // load even when no reward was earned.
	                                mAd = null;
	                            }
	                        });
	                        super.onAdLoaded(rewardedAd);
	                        
	                        bAdmobLoading = false;
	                    }
                    });
				}
				catch (Exception e) 
				{
					// Resetting here keeps a thrown load from blocking every later attempt.
					bAdmobLoading = false;
				}				
			}
		});
	}
	
	private void showAdmobRewardVideo() 
	{
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() 
			{
				// Nothing happens, and onCompleted is not called, if no ad is cached when the
				// runnable runs.
				if(mAd != null)
					mAd.show(mActivity, new OnUserEarnedRewardListener() {
	        			@Override
	        			public void onUserEarnedReward(RewardItem rewardItem) 
	        			{
	        				onCompleted(rewardItem.getAmount() > 0);
	        				mAd = null;
	        			}
	        		});
			}
		});
	}
}
