/*
 * Builds an AdMob banner for an ad unit id read from a string resource, starts loading it at once
 * with Facebook mediation extras, and passes load, open and failure events to an optional
 * callback. It shares static AdNonceManager state: the ad unit id goes into its placeholder field,
 * a load sets that unit's flag and fetches a nonce, and an open moves the flag into clickPending,
 * clears it and reports a click. The owner forwards pause, resume and destroy from its own
 * lifecycle.
 */
package com.pririvan.totalk.view;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.StringRes;

import com.pririvan.totalk.util.AdNonceManager;
import com.google.ads.mediation.facebook.FacebookAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdMobBannerView extends AdListener {

    private Context mContext;
    private AdView mAdView;
    private AdMobViewCallback mAdCallback;
    private String mAdId;

    public AdMobBannerView(Context context, @StringRes int resId, AdSize size) {
        mContext = context;
        mAdId = mContext.getString(resId);
        // This is a static field written before loading, so any banner or interstitial created
        // later overwrites the value.
        AdNonceManager.placeholder = mAdId;

        mAdView = new AdView(mContext);
        mAdView.setAdUnitId(mAdId);
        mAdView.setAdSize(size);
        mAdView.setAdListener(this);

        Bundle extras = new FacebookAdapter.FacebookExtrasBundleBuilder()
                .setNativeAdChoicesIconExpandable(false)
                .build();
        AdRequest request = new AdRequest.Builder()
                .addNetworkExtrasBundle(FacebookAdapter.class, extras)
                .build();
        mAdView.loadAd(request);
    }

    @Override
    public void onAdOpened() {
        // clickPending is true only if a load has set the flag since the last open. Because the
        // flag is cleared right after, a second open with no new load in between reports with
        // clickPending false.
        AdNonceManager.clickPending = AdNonceManager.getFlag(mAdId);
        AdNonceManager.setFlag(mAdId, false);
        AdNonceManager.reportAdClick(mContext);
        if (mAdCallback != null) {
            mAdCallback.onAdOpened();
        }
    }

    @Override
    public void onAdLoaded() {
        AdNonceManager.setFlag(mAdId, true);
        AdNonceManager.fetchNonce(mContext);
        if (mAdCallback != null) {
            mAdCallback.onAdLoaded(mAdView);
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        if (mAdCallback != null) {
            mAdCallback.onAdFailedToLoad(errorCode);
        }
    }

    public void setCallback(AdMobViewCallback callback) {
        mAdCallback = callback;
    }

    public void destroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    public void pause() {
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    public void resume() {
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    public AdView getAdView() {
        return mAdView;
    }

}
