/*
 * Lets the user open one of several offer-wall providers, each behind an image button. A click
 * starts a 15-second timeout, shows a cancelable progress for most providers, and hands the
 * account id and the shared mListener callback to the chosen provider. Whichever comes first, the
 * provider's callback or the timer, closes the progress: the callback sets sIsResult and disposes
 * the timer, while the timer checks sIsResult on expiry and otherwise shows a timeout toast.
 * mDisposable holds the latest timer so that each path can cancel it. Tapjoy also receives the
 * activity's start and stop events.
 */
package com.pririvan.totalk.ui.assistance;

import AdListenerHolder.AdCallback;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.DrawableRes;

import com.pririvan.tkmob.adsource.adgem.AdGemInitializer;
import com.pririvan.tkmob.adsource.ayetstudios.AyetSdkManager;
import com.pririvan.tkmob.adsource.bitlabs.BitlabsManager;
import com.pririvan.tkmob.adsource.veldavex.OfferWall;
import com.pririvan.tkmob.adsource.personaly.PersonalyRewardAd;
import com.pririvan.tkmob.adsource.pollfish.PollfishOfferWall;
import com.pririvan.tkmob.adsource.tapjoy.TapjoyOfferWall;
import com.pririvan.tkmob.core.util.Logger;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.view.AdDialogFragment;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class OfferWallActivity extends BaseActivity implements View.OnClickListener {

    /**
     * True once a provider callback has reported finish or error for the current click; it is
     * reset at the start of each click.
     */
    private boolean sIsResult = false;
    /**
     * Handle of the pending timeout timer, set in onSubscribe and disposed on a new click, on any
     * provider result, for Bitlabs, on timeout and in onDestroy.
     */
    private Disposable mDisposable;

    private void initView() {
        this.findViewById(R.id.tapjoy_img).setOnClickListener(this);
        this.findViewById(R.id.veldavex_img).setOnClickListener(this);
        this.findViewById(R.id.pollfish_img).setOnClickListener(this);
        this.findViewById(R.id.ayetstudios_img).setOnClickListener(this);
        this.findViewById(R.id.bitlabs_img).setOnClickListener(this);
        this.findViewById(R.id.persona_img).setOnClickListener(this);
        this.findViewById(R.id.adgem_img).setOnClickListener(this);
    }

    /**
     * Also dismisses AdDialogFragment, so the same call closes whichever progress showAdProgress
     * or showCancelableProgress opened.
     */
    @Override
    public void dismissProgress() {
        super.dismissProgress();
        AdDialogFragment.dismiss(getSupportFragmentManager());
    }

    @Override
    public void onClick(View v) {
        String accountId = AppConfig.getInstance().getAccountId();

        // Clears the previous click's result and cancels its timer before a fresh one starts, so
        // an old timer cannot toast over a new request.
        sIsResult = false;
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        // Timeout: if no result arrives within 15 seconds, close the progress and show a toast
        Observable.timer(15, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    // Stores the handle so that the switch below and the provider callbacks can
                    // cancel this timer.
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    // Observable.timer emits once and then completes, so this runs on the main
                    // thread 15 seconds after the click unless it was disposed first; for example,
                    // a provider that calls onFinish after 5 s sets sIsResult and disposes the
                    // timer, so no toast appears.
                    @Override
                    public void onComplete() {
                        if (sIsResult) { return; }
                        dismissProgress();
                        if (mDisposable != null && !mDisposable.isDisposed()) {
                            mDisposable.dispose();
                        }
                        ToastUtils.showResId(R.string.net_timeout);
                    }
                });

        // Each case except Bitlabs shows a cancelable progress before calling its provider with
        // the account id and mListener.
        switch (v.getId()) {
            case R.id.tapjoy_img://Tapjoy
                showCancelableProgress();
                AppUtils.logAccountEvent("start_tapjoy");
                TapjoyOfferWall.getInstance().connect(this, accountId, mListener);
                break;
            case R.id.veldavex_img://VeldaVex
                showCancelableProgress();
                OfferWall.getInstance().openOfferWall(this, accountId, mListener);
                break;
            case R.id.pollfish_img://PollFish
                showCancelableProgress();
                AppUtils.logAccountEvent("start_pollfish");
                PollfishOfferWall.getInstance().initPollfish(this, accountId, mListener, true);
                break;
            case R.id.ayetstudios_img://Ayetstudios
                showCancelableProgress();
                AyetSdkManager.getInstance().initSdk(App.instance(), accountId, mListener);
                break;
            case R.id.bitlabs_img://Bitlabs
                // Bitlabs gets no progress and no callback, so its timer is cancelled at once and
                // no timeout toast follows.
                BitlabsManager.getInstance().init(accountId);
                if (mDisposable != null && !mDisposable.isDisposed()) {
                    mDisposable.dispose();
                }
                break;
            case R.id.persona_img:
                showCancelableProgress();
                PersonalyRewardAd.getInstance().loadAd(this, accountId, mListener);
                break;
            case R.id.adgem_img:
                showCancelableProgress();
                AdGemInitializer.getInstance().initialize(this, accountId, mListener);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_wall);
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Forwards every start and stop of this activity to the Tapjoy wrapper.
        TapjoyOfferWall.getInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        TapjoyOfferWall.getInstance().onStop(this);
    }

    @Override
    protected void onDestroy() {
        // Disposed before super.onDestroy so the timeout cannot call dismissProgress or toast
        // after the screen is gone.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        super.onDestroy();
    }

    /**
     * Shared callback for all providers; each result is posted to the UI thread with runOnUiThread
     * before any view is touched.
     */
    private AdCallback mListener = new AdCallback() {
        // Marks the result before dismissing, so a timer firing afterwards returns early.
        private void handleFinish() {
            if (mDisposable != null && !mDisposable.isDisposed()) {
                mDisposable.dispose();
            }
            sIsResult = true;
            dismissProgress();
        }

        // Works like handleFinish but first shows the given string as a short toast.
        private void handleFailure(String msg) {
            if (mDisposable != null && !mDisposable.isDisposed()) {
                mDisposable.dispose();
            }
            sIsResult = true;
            ToastUtils.showShort(msg);
            dismissProgress();
        }

        @Override
        public void onError(String msgResId) {
            runOnUiThread(() -> handleFailure(msgResId));
        }

        @Override
        public void onFinish() {
            Logger.debug("OfferWallActivity, onFinish");
            runOnUiThread(this::handleFinish);
        }
    };

    public void showAdProgress(@DrawableRes int adResIds) {
        // A zero drawable or a VIP account gets the plain cancelable progress; otherwise
        // AdDialogFragment is shown with "dialog_tape" set to "0" and the drawable id as the
        // loading source.
        if (adResIds == 0 || AppConfig.getInstance().isVip()) {
            showCancelableProgress();
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_tape", "0");
            bundle.putInt("dialog_loading_source", adResIds);
            AdDialogFragment.show(getSupportFragmentManager(), bundle);
        }
    }

}
