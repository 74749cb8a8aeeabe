/*
 * Shows a screen whose star image reflects the account's wallet score, with a share button that
 * sends a user-activities request and a link that opens the VIP dialog. onCreate binds the views,
 * then queryScore fetches the score asynchronously and initAD tries to place a native ad in the ad
 * frame. initAD sets the static LocalNativeAdManager.isShowingDialog flag, and onDestroy reads it
 * again to clear and reload the ad. The screen closes itself on resume once the account is VIP.
 */
package com.pririvan.totalk.ui.assistance;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.AdMessageHandler;
import com.pririvan.totalk.ad.LocalNativeAdManager;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.cfg.CommonConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.ui.me.VIPDialogFragment;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.ToastUtils;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LockTopUpActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Star image that the score response updates; it is bound in onCreate before queryScore is
     * called.
     */
    private ImageView mUseStar;

    private void initAD() {
        // The result of showInFrame goes into a static flag shared with onDestroy; when an ad was
        // placed, the ad conversation for the native-ad address is deleted.
        LocalNativeAdManager.isShowingDialog = LocalNativeAdManager.showInFrame((FrameLayout) findViewById(R.id.ad_fm), getResources().getColor(R.color.black));
        if (LocalNativeAdManager.isShowingDialog) {
            AdMessageHandler.deleteAdConversationForAddress("totalk.address.ad_native");
        }
    }

    private void queryScore() {
        TreeMap<String, String> params = new TreeMap<>();
        // The account id is the only parameter, sent through setSecurityParams.
        params.put("accountId", AppConfig.getInstance().getAccountId());

        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getWalletScoreUrl())
                .setSecurityParams(params)
                .enqueue(new ResultCallback() {
                    // Progress is shown when the request starts and dismissed in onRequestEnd.
                    @Override
                    public void onStart() {
                        showProgress();
                    }

                    @Override
                    public void onRequestEnd() {
                        dismissProgress();
                    }

                    @Override
                    public void onSuccess(String response) {
                        // Returns without parsing when the star view is not bound.
                        if (mUseStar == null) return;
                        try {
                            JSONObject result = new JSONObject(response);
                            double score = result.getDouble("score");
                            AppLog.debug("meFragment, score:  " + score);

                            // Scores map to whole-star buckets: below 1 (negatives included) gives
                            // user_star_0, [1,2) gives user_star_1, [2,3) gives user_star_2, and 3
                            // or more gives user_star_3; for example, 2.5 fails the first two
                            // tests and lands on user_star_2.
                            if (score < 1) {
                                mUseStar.setBackgroundResource(R.drawable.user_star_0);
                            } else if (score < 2) {
                                mUseStar.setBackgroundResource(R.drawable.user_star_1);
                            } else if (score < 3) {
                                mUseStar.setBackgroundResource(R.drawable.user_star_2);
                            } else {
                                mUseStar.setBackgroundResource(R.drawable.user_star_3);
                            }

                        } catch (JSONException e) {
                            // A missing or non-numeric "score" throws JSONException, which is only
                            // logged, so the star image keeps its previous background.
                            AppLog.error("meFragment, e:  " + e);
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_btn:
                ApiHelper.fetchUserActivities(new ResultCallback() {

                    @Override
                    public void onStart() {
                        showProgress();
                    }

                    @Override
                    public void onRequestEnd() {
                        dismissProgress();
                    }

                    @Override
                    public void onSuccess(String response) {
                        // On success, goes to the free-points section, stores the current time as
                        // the free-points red-dot time, then closes this screen.
                        PtClubFragment.goToFreePt();
                        CommonConfig.getInstance().setFreePtRedDotTime(System.currentTimeMillis());
                        LockTopUpActivity.this.finish();
                    }

                    @Override
                    public void onFailure2(ApiResultException e) {
                        // On failure, shows the exception message as a short toast and keeps the
                        // screen open.
                        ToastUtils.showShort(e.getMessage());
                    }
                });
                break;

            case R.id.upgrade_vip:
                VIPDialogFragment.show(getSupportFragmentManager());
                break;
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_top_up);

        Button share = findViewById(R.id.share_btn);
        mUseStar = findViewById(R.id.use_star_iv);
        TextView v = findViewById(R.id.upgrade_vip);
        share.setOnClickListener(this);
        v.setOnClickListener(this);

        // queryScore runs after mUseStar is assigned, so the response handler finds the view.
        queryScore();
        initAD();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so once the account is VIP the screen finishes the next time it
        // comes to the foreground.
        if (AppConfig.getInstance().isVip()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reads the flag that initAD set, so only a shown ad gets cleared and reloaded.
        if (LocalNativeAdManager.isShowingDialog) {
            LocalNativeAdManager.clearAndReload();
        }
    }
}
