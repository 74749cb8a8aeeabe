package com.pririvan.totalk.view;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Empty defaults for each ad event let a subclass override only the events it needs. The banner
 * calls onAdOpened, onAdLoaded(AdView) and onAdFailedToLoad.
 */
public abstract class AdMobViewCallback {

    public void onAdOpened() {};
    public void onAdLoaded(AdView adView) {};
    public void onAdLoaded(InterstitialAd interstitialAd) {};
    public void onAdFailedToLoad(int errorCode) {};
    public void onAdClosed() {};

}
