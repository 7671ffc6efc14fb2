/*
 * Connects a rewarded video ad from the MAX mediation SDK to native code. onCreate must run first:
 * it stores the activity, initializes the SDK and, once that finishes, creates and loads the
 * rewarded ad. showRewarded marks a show as pending and shows the ad on the UI thread. The
 * listener's callbacks all end in onRewardedAdComplete, which passes one result and the caller's
 * userdata to the native rewardedAdComplete.
 */
package com.dalbelio.applovin;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.dalbelio.helpers.BasicHelper;

public class AppLovinAdProvider extends BasicHelper
{
  private Activity activity;
  private MaxRewardedAd rewardedAd = null;
  private String rewardedAdUnitId = null;
  /**
   * True from a showRewarded call until its result is reported; guarded by this object's lock.
   */
  private boolean mBusy = false;
  private long rewardedUserData = 0;

  public AppLovinAdProvider(String rewardedAdUnitId)
  {
    this.rewardedAdUnitId = rewardedAdUnitId;
  }

  @Override
  public void onCreate(final Activity activity, Bundle saved_inst_state)
  {
    super.onCreate(activity, saved_inst_state);
    this.activity = activity;

    AppLovinSdk.getInstance(activity).setMediationProvider( "max" );

    AppLovinSdk.initializeSdk( activity, new AppLovinSdk.SdkInitializationListener()
    {
      public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
      {
        // With a null unit id no ad is created, so isRewardedReady stays false and every
        // showRewarded reports false at once.
        if (rewardedAdUnitId != null) {
          rewardedAd = MaxRewardedAd.getInstance( rewardedAdUnitId, activity );
          rewardedAd.setListener(rewardedAdListener);
          rewardedAd.loadAd();
        }
      }
    } );
  }

  public boolean isRewardedReady()
  {
    return (rewardedAd!=null) && rewardedAd.isReady();
  }

  private MaxRewardedAdListener rewardedAdListener = new MaxRewardedAdListener()
  {
    @Override public void onRewardedVideoStarted(final MaxAd ad) {}
    @Override public void onRewardedVideoCompleted(final MaxAd ad) {}
    // Whichever of reward and hide arrives first decides the result: a later call finds mBusy
    // already false and is dropped.
    @Override public void onUserRewarded(final MaxAd ad, final MaxReward reward)
    {
      AppLovinAdProvider.this.onRewardedAdComplete(true);
    }
    @Override public void onAdLoaded(final MaxAd ad) {}
    @Override public void onAdDisplayed(final MaxAd ad) {}
    @Override public void onAdClicked(final MaxAd ad) {}

    @Override
    public void onAdLoadFailed(final String adUnitId, final int errorCode)
    {
      // Rewarded ad failed to load; retry after a fixed delay

      new Handler().postDelayed(new Runnable() {public void run() { rewardedAd.loadAd(); } }, 3000);
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final int errorCode)
    {
      // Rewarded ad displayed failed

      rewardedAd.loadAd();
      AppLovinAdProvider.this.onRewardedAdComplete(false);
    }

    @Override
    public void onAdHidden(final MaxAd ad)
    {
      // Rewarded ad is hidden. Pre-load the next ad

      rewardedAd.loadAd();
      AppLovinAdProvider.this.onRewardedAdComplete(false);
    }
  };

  /**
   * Clearing the flag before reporting makes sure the native side gets at most one result per
   * show, even when several callbacks fire for the same ad.
   */
  private void onRewardedAdComplete(boolean completed)
  {
    synchronized (this) {
      if (mBusy) {
        mBusy = false;
        rewardedAdComplete(rewardedUserData, completed);
      }
    }
  }
  private static native void rewardedAdComplete(long userdata, boolean completed);


  public boolean isBusy() {
    synchronized (this) {
      return mBusy;
    }
  }

  public void showRewarded(final long userdata)
  {
    synchronized (this) {
      // Set before the UI-thread work is queued, so isBusy reports true as soon as this returns.
      mBusy = true;
      activity.runOnUiThread(new Runnable() {
        public void run()
        {
          rewardedUserData = userdata;

          if (isRewardedReady()) {
            rewardedAd.showAd();
          } else {
            // An ad that is not loaded, or an SDK that is not yet initialized, reports false at
            // once so the native caller is not left waiting.
            onRewardedAdComplete(false);
          }
        }
      });
    }
  }
}
