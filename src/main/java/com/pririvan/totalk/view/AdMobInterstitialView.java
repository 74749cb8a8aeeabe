/*
 * Loads an AdMob interstitial for an ad unit id read from a string resource, using Facebook
 * mediation extras, and shows it on request once it has loaded. It shares AdNonceManager state
 * with the banner: opening the ad sets its flag and fetches a nonce, and leaving the app through
 * the ad moves the flag into clickPending, clears it and reports a click.
 */
package com.pririvan.totalk.view;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.StringRes;

import com.pririvan.totalk.util.AdNonceManager;
import com.google.ads.mediation.facebook.FacebookAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdMobInterstitialView extends AdListener {

    private Context mContext;
    private InterstitialAd mAdView;
    private String mAdId;

    public AdMobInterstitialView(Context context, @StringRes int resId) {
        mContext = context;
        mAdId = mContext.getString(resId);

        mAdView = new InterstitialAd(mContext);
        mAdView.setAdUnitId(mAdId);
        mAdView.setAdListener(this);

        Bundle extras = new FacebookAdapter.FacebookExtrasBundleBuilder()
                .setNativeAdChoicesIconExpandable(false)
                .build();
        AdRequest request = new AdRequest.Builder()
                .addNetworkExtrasBundle(FacebookAdapter.class, extras)
                .build();
        mAdView.loadAd(request);

        AdNonceManager.placeholder = mAdId;
    }

    @Override
    public void onAdOpened() {
        // Unlike the banner, this sets the flag when the ad opens rather than when it loads.
        AdNonceManager.setFlag(mAdId, true);
        AdNonceManager.fetchNonce(mContext);
    }

    @Override
    public void onAdLeftApplication() {
        super.onAdLeftApplication();
        AdNonceManager.clickPending = AdNonceManager.getFlag(mAdId);
        AdNonceManager.setFlag(mAdId, false);
        AdNonceManager.reportAdClick(mContext);
    }

    /**
     * Does nothing while loading is still running or after it failed, and the caller gets no
     * signal that nothing was shown.
     */
    public void show() {
        if (mAdView != null && mAdView.isLoaded()) {
            mAdView.show();
        }
    }

}
