/*
 * Wraps a StartApp rewarded video so it can be loaded and shown through the RewardedAdapter
 * contract, passing SDK events on to a single RewardListener. load creates a fresh StartAppAd and
 * registers this object as its video and load listener. show passes this object as the display
 * listener, so every SDK callback lands in this instance. Flags carry state between calls: loading
 * runs from load until either load result, receivedAd and rewarded are reset by load, and showing
 * follows display events.
 */
package com.pririvan.tkmob.adsource.startapp;

import AdListenerHolder.RewardListener;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.pririvan.tkmob.core.api.RewardedAdapter;
import com.pririvan.tkmob.core.util.Logger;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.VideoListener;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

public class StartAppRewardAd extends RewardedAdapter implements VideoListener, AdEventListener,
    AdDisplayListener {

  /**
   * Replaced on each load that gets past the early returns, and cleared by release; while null,
   * isReady is false.
   */
  private StartAppAd startAppAd;
  private RewardListener rewardListener;

  private boolean loading = false;
  private boolean receivedAd = false;
  /**
   * Set only when the video completes and then reported with the close event, so a viewer who
   * leaves early gets false.
   */
  private boolean rewarded = false;
  private boolean showing = false;

  @Override
  public void release() {
    startAppAd = null;
    rewardListener = null;
  }

  @Override
  public boolean isReady() {
    return startAppAd != null && startAppAd.isReady();
  }

  @Override
  public boolean isLoading() {
    return loading;
  }

  @Override
  public void load(Context context, RewardListener rewardListener, Bundle extra) {
    // A loaded or in-flight ad blocks a new request, so the listener stored earlier stays in
    // place.
    if (isReady()) {
      Logger.warn("StartApp, Reward is loadAd");
      return;
    }
    if (isLoading()) {
      Logger.warn("StartApp, Reward is loading");
      return;
    }

    loading = true;
    // Reset before the request so the click and reward state of the previous ad does not carry
    // over to this one.
    receivedAd = false;
    rewarded = false;

    this.rewardListener = rewardListener;

    Logger.debug("StartApp, load Reward Ad");

    startAppAd = new StartAppAd(context);
    startAppAd.setVideoListener(this);
    startAppAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, this);
  }

  @Override
  public boolean isLoaded() {
    return showing;
  }

  @Override
  public boolean show(Activity activity) {
    if (!isReady()) {
      Logger.warn("StartApp, Reward showAd is not loadAd");
      return false;
    }
    showing = false;
    // Returns the SDK's result directly; display outcomes arrive later through adDisplayed,
    // adHidden or adNotDisplayed.
    return startAppAd.showAd(this);
  }

  @Override
  public void adClicked(Ad ad) {
    Logger.debug("StartApp,Reward onVideoAdClicked");
    // The click is reported only once per received ad.
    if (rewardListener != null && receivedAd) {
      rewardListener.onAdClicked(StartAppConfig.NAME);
      receivedAd = false;
    }
  }

  @Override
  public void adDisplayed(Ad ad) {
    Logger.debug("StartApp,Reward adDisplayed");
    showing = true;
    if (rewardListener != null) {
      rewardListener.onAdShowed(StartAppConfig.NAME);
    }
  }

  @Override
  public void adHidden(Ad ad) {
    Logger.debug("StartApp,Reward adHidden sIsReward: " + rewarded);
    showing = false;
    if (rewardListener != null) {
      rewardListener.onAdClosed(StartAppConfig.NAME, rewarded);
    }
  }

  @Override
  public void adNotDisplayed(Ad ad) {
    Logger.debug("StartApp,Reward adNotDisplayed: " + ad.getErrorMessage());
    showing = false;
    if (rewardListener != null) {
      // A failed display is reported as a close without reward, so the caller still gets an end
      // event.
      rewardListener.onAdClosed(StartAppConfig.NAME, false);
    }
  }

  @Override
  public void onFailedToReceiveAd(Ad ad) {
    loading = false;
    Logger.debug("StartApp,Reward onVideoLoadFail: " + ad.getErrorMessage());
    if (rewardListener != null) {
      rewardListener.onAdLoadFail(StartAppConfig.NAME, ad.getErrorMessage());
    }
  }

  @Override
  public void onReceiveAd(Ad ad) {
    // Clearing loading on both success and failure lets load be called again.
    loading = false;
    receivedAd = true;
    Logger.debug("StartApp,Reward onReceiveAd");
    if (rewardListener != null) {
      rewardListener.onAdLoadSuccess(StartAppConfig.NAME);
    }
  }

  @Override
  public void onVideoCompleted() {
    Logger.debug("StartApp,Reward onVideoCompleted");
    rewarded = true;
  }

}
