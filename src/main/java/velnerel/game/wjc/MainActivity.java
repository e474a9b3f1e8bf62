/*
 * Hosts the game view and drives its ads: a bottom banner, one cached interstitial and a rewarded
 * video, each gated by the ad-block flag on CCC3 and by app parameters from InAppVerify. onCreate
 * must run first, because it stores the static activity reference, the screen size in dp and the
 * game view shared with CtrlBase. Ad views are created and shown inside runOnUiThread, so the
 * public methods can be called from other threads, and the loading flag and retry counter are
 * shared between calls.
 */
package velnerel.game.wjc;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import velnerel.game.billing.InAppVerify;
import velnerel.lib.ArmActivity;
import velnerel.lib.CtrlBase;
import velnerel.lib.VideoInterstitial;

public class MainActivity extends ArmActivity {
	static final String ADTYPE_banner = "banner";
	static final String ADTYPE_interstitial = "interstitial";
	static final String ADTYPE_native = "native";
	static final String ADTYPE_reward = "reward";
	static final 	String ADFROM_admob = "admob";
	static final 	String ADFROM_facebook = "facebook";
	static MainActivity theActivity;
	static float dpHeight, dpWidth;
	static boolean bDownloadVideo = true;

	private AdView mAdView;
	private InterstitialAd interstitialAdmob;
	boolean bLoadingAdmob = false;
	int nInterstitialRetry = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	theActivity = this;
    	// PID is assigned before super.onCreate so it is already set when the base class's
    	// onCreate runs.
    	PID = "velnerel.game.wjc3.Google";
        super.onCreate(savedInstanceState);
        MobileAds.initialize(this, initializationStatus -> {});
        setContentView(R.layout.main);
        
        mGameView = (CCC3) findViewById(R.id.mainview);
        CCC3.mHandler = handler; 
        
        DisplayMetrics dm = getResources().getDisplayMetrics();
		// Pixels are divided by density to get dp; for example, 1080 px at density 3.0 gives 360
		// dp.
		dpHeight = dm.heightPixels / dm.density;
		dpWidth = dm.widthPixels / dm.density;
		CtrlBase.mGameView = mGameView;
    }

	public void showBanner(boolean bShow) {
  		showAdmobBanner(bShow);
  		if(!bShow)
  			showNativeAds(false);
  	}
  	
  	public void prepareNextInterstitial() {
  		if(!InAppVerify.isAppParamReady()) return;
  		
  		prepareInterstitialAdmob();
  	}
  	
  	public void showFullScreenAds() {
  		if(!InAppVerify.isAppParamReady()) return;
  		
  		showInterstitialAdmob();
  	}

  	public boolean isNativeAdsAvailable() {
  		if(CCC3.bAdBlock) return false;
  		// Native ads need half the width to be at least 280 dp and 72% of the height to be at
  		// least 250 dp. A 360 dp wide phone gives 180, so it returns false; the width must be at
  		// least 560 dp.
  		if(dpWidth * 0.5f < 280) return false;
  		if(dpHeight * 0.72f < 250) return false;

  		if(InAppVerify.getAppParam(ADTYPE_native, ADFROM_admob).equals("none"))
  			return false;
  		
  		return true;
  	}
  	public void showNativeAds(boolean bShow) {
  		showAdmobNativeAds(bShow);
  	}
  	public void readyVideoAds() {
  		// The video object is built once, on the UI thread, and only while bDownloadVideo is set;
  		// later calls do nothing once it exists.
  		if(video == null && bDownloadVideo) {
  	  		runOnUiThread(new Runnable() {
  				public void run() {
  		  	  		video = new VideoInterstitial(MainActivity.this) {
						@Override
						public void onCompleted(boolean bCompleted) {
							// Only a watched-to-the-end video turns on the bonus mode; a skipped
							// one leaves it unchanged.
							if(bCompleted)
								Tournament.bBonusRPMode = true; 						
						}
  		  	  		};
  					String appParam = InAppVerify.getAppParam(ADTYPE_reward, ADFROM_admob);
  					// The reward parameter can name several networks, and each one found in the
  					// string is initialised.
  					if(appParam.contains(ADFROM_admob)) {
  						video.initAdmobReward("YOUR_ADMOB_REWARD_AD_UNIT_ID");
  					}
  					if(appParam.contains("unity")) {
  						video.initUnityAds("YOUR_UNITY_GAME_ID", "rewardedVideo");	  						  	  								
  					}
  				}
  			});
  	  		
  		}
  	}

  	public 	VideoInterstitial video;
	private void showAdmobBanner(final boolean bShow)
  	{
  		// With ads blocked, the banner is destroyed and its reference cleared. The null check is
  		// repeated inside the runnable because it runs later on the UI thread.
  		if(CCC3.bAdBlock) {
			if(mAdView != null) {
				runOnUiThread(new Runnable() {
					public void run() {
						if(mAdView != null) {
							mAdView.setVisibility(View.GONE);
							mAdView.destroy();
							mAdView = null;
						}
					}
				});
			}
			return;
		}

  		runOnUiThread(new Runnable() {
  			public void run() {
  				if(bShow) {
  					if(mAdView == null) {
  						mAdView = new AdView(MainActivity.this);
  						mAdView.setBackgroundColor(Color.TRANSPARENT);
  						mAdView.setAdUnitId("YOUR_ADMOB_BANNER_AD_UNIT_ID");
  						// The height is in dp: 50 normally, 90 when the screen is wider than 720
  						// dp.
  						int h = 50;
  						// taller banner on wide screens
  						if(dpWidth > 720)
  							h = 90;

  				  		mAdView.setAdSize(new AdSize(AdSize.FULL_WIDTH, h));
  						
  						mAdView.loadAd(new AdRequest.Builder().build());
  		              // The banner is laid over the existing content, full width and aligned to
  		              // the bottom.
  		              FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
  		              p.gravity = Gravity.BOTTOM;
  		              addContentView(mAdView, p);
  					}
  		    	// Hiding only pauses the banner, so showing it again resumes the same view without
  		    	// a new load.
  		    	mAdView.setVisibility(View.VISIBLE);
  		    	mAdView.resume();
  				}
  				else {
  					if(mAdView != null) {
  			    	mAdView.setVisibility(View.GONE);
  			    	mAdView.pause();
  					}
  				}
  			}
  		});
  	}
  	
  	private void showInterstitialAdmob()
  	{
  		if(CCC3.bAdBlock) return;
  		// Nothing is shown until a load has finished; prepareNextInterstitial must succeed first.
  		if(interstitialAdmob == null) return;
  		runOnUiThread(new Runnable() {
  			public void run() {
  				if(interstitialAdmob != null)
  					interstitialAdmob.show(MainActivity.this);
  			}
  		});
  	}
  	
  	private void prepareInterstitialAdmob()
  	{
  		// bLoadingAdmob stops a second load while one is pending; it is checked again on the UI
  		// thread because queued runnables can overlap.
  		if(bLoadingAdmob) return;
  		if(CCC3.bAdBlock) return;
  		runOnUiThread(new Runnable() {
  			public void run() {
  				try {
  	  				if(interstitialAdmob == null && !bLoadingAdmob) {
  	  					bLoadingAdmob = true;
  	  					InterstitialAd.load(MainActivity.this, bDownloadVideo? "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID" : "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID_2", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
  	  						@Override
  	  						public void onAdLoaded(InterstitialAd ad) {
  	  							nInterstitialRetry = 0;
  	  							interstitialAdmob = ad;
  	  							bLoadingAdmob = false;
  	  							
  	  							// an interstitial is shown only once
  	  							interstitialAdmob.setFullScreenContentCallback(new FullScreenContentCallback() {
  	  								@Override
  	  								public void onAdDismissedFullScreenContent() {
  	  									interstitialAdmob = null;
  	  									super.onAdDismissedFullScreenContent();
  	  								}
  	  								@Override
  	  								public void onAdShowedFullScreenContent() {
  	  									// The cached ad is cleared on show as well as on dismiss,
  	  									// so the next prepare call loads a fresh one.
  	  									interstitialAdmob = null;
  	  									super.onAdShowedFullScreenContent();
  	  								}
  	  							});
  	  							
  	  		            		super.onAdLoaded(ad);
  	  						}
  	  						@Override
  	  						public void onAdFailedToLoad(LoadAdError loadAdError) {
  	  							interstitialAdmob = null;
  	  							bLoadingAdmob = false;
  	  							// The counter allows two automatic retries: failures at 0 and 1
  	  							// retry, and the failure at 2 stops. A successful load resets it
  	  							// to 0.
  	  							if(nInterstitialRetry++ < 2)
  	  								prepareInterstitialAdmob();
  	  		                    super.onAdFailedToLoad(loadAdError);
  	  						}
  	  					});
  	  				}
				} catch (Exception e) {
				}
  			}
  		});
  	}

  	private void showAdmobNativeAds(final boolean bShow) {}
	public void reloadNativeAds() {}

  	
}
