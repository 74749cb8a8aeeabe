/*
 * Shows the summary screen after a call ends: the duration or error text, the number dialed, the
 * per-minute rate with a 70% VIP price, and a native ad, with buttons to call again, message or
 * chat, and open offer walls. onCreate first works out the call cost by rounding the duration up
 * to whole minutes. It then picks one path: a special entry for error code 92002, a cash-back
 * check when the cost reaches 10, a delayed scratch-card request for long calls, or a plain
 * layout. The network paths inflate the layout only in their completion callbacks. An optional
 * entry image carries a string tag that onClick reads to choose its action, and overridden finish
 * decides between reloading the local ad and showing an interstitial.
 */
package com.pririvan.totalk.ui.dial;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.pririvan.tkmob.adsource.bitlabs.BitlabsManager;
import com.pririvan.tkmob.adsource.pollfish.PollfishOfferWall;
import com.pririvan.tkmob.adsource.tapjoy.TapjoyOfferWall;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.totalk.App;
import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.AdMessageHandler;
import com.pririvan.totalk.ad.DefaultNativeAdHelper;
import com.pririvan.totalk.ad.InterstitialAd;
import com.pririvan.totalk.ad.LocalNativeAdManager;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.section.chat.activity.ChatActivity;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.ui.assistance.PtClubFragment;
import com.pririvan.totalk.ui.assistance.PtRefundActivity;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.ui.me.VIPDialogFragment;
import com.pririvan.totalk.ui.scratch.ScratchCardActivity;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.CallManager;
import com.pririvan.totalk.util.DateUtil;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.vo.ScratchDetailVO;
import com.hyphenate.easeui.domain.EaseUser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class CallEndActivity extends BaseActivity implements View.OnClickListener {

    public static String KEY_CALL_DURATION = "call_duration";
    public static String KEY_CALL_RATE = "call_rate";
    public static String KEY_CALL_UNIT = "call_unit";
    public static String KEY_CALL_ERROR_CODE = "call_error_code";
    public static String KEY_CALL_ERROR_MESSAGE = "call_error_message";
    public static String KEY_CALL_ID = "call_call_id";
    public static String KEY_MOBILE_NO = "mobile_no";
    public static String KEY_IS_FROM_SYSTEM_CALL = "is_from_system_call";
    public static String KEY_CALL_IS_HANGUP = "is_call_hangup";

    /**
     * Compared with >= in onCreate but with <= in the cash-back callback, so a call of exactly 64
     * seconds reaches the scratch-card request only through onCreate's own branch.
     */
    private final int CALL_DURATION_SHOW_SCRATCH = 64;  // 通话时长超过多少秒展示 刮刮卡.

    /**
     * Filled only by a successful scratch-card response; it stays null otherwise, which keeps the
     * scratch entry hidden, and it is passed to ScratchCardActivity on click.
     */
    private ScratchDetailVO mScratchDetailVO;
    private ImageView mEntryImg;
    
    /**
     * Starts false and is set only in the cash-back query's onSuccess, so a failed query leaves it
     * false.
     */
    private boolean sIsActivityActive = false;

    /**
     * Taken when the instance is built; back and home presses are ignored until SHOW_TIME (2000
     * ms) has passed since then.
     */
    private final long mStartTime = System.currentTimeMillis();
    private final long SHOW_TIME = 2000;

    /**
     * Cleared when the user taps the entry image or the message/chat icon, which stops finish from
     * showing an interstitial afterward.
     */
    private boolean sIsShowAd = true;

    private String mMobileNo;

    /**
     * Creates a cash-back entry for this call's id; on success the raw response string is handed
     * to PtRefundActivity and this screen closes through the overridden finish.
     */
    private void createCallBackActivity() {

        TreeMap<String, String> params = new TreeMap();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("callId", getIntent().getStringExtra(KEY_CALL_ID));
        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getCallCashBackCreateUrl())
                .setSecurityParams(params)
                .enqueue(new ResultCallback() {

            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onSuccess(String data) {

                Intent intent = new Intent(CallEndActivity.this, PtRefundActivity.class);
                intent.putExtra("data", data);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure2(ApiResultException e) {
                ToastUtils.showShort(e.getMessage());
            }

            @Override
            public void onRequestEnd() {
                dismissProgress();
            }

        });
    }

    /**
     * 当通话费用不少于 10 时，查询返现活动
     *
     * @param duration
     */
    private void fetchGetCallBackActivity(long duration) {

        // Sends only the account id; a non-empty response marks the cash-back activity as active.
        TreeMap<String, String> params = new TreeMap();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getCallCashBackActiveUrl())
                .setSecurityParams(params)
                .enqueue(new ResultCallback() {

            @Override
            public void onSuccess(String data) {
                sIsActivityActive = !TextUtils.isEmpty(data);
            }

            @Override
            public void onRequestEnd() {

                // Decides the layout once the request is over. If the activity is inactive, or the
                // call is 64 seconds or shorter, the screen is built here. Otherwise the
                // scratch-card request takes over, and the progress shown by onCreate stays up
                // until that request ends.
                if (!sIsActivityActive || duration <= CALL_DURATION_SHOW_SCRATCH) {
                    initView(duration);
                    // The entry is shown with tag "2" only when the response was empty. When the
                    // activity is active but the call is short, no entry image appears.
                    if (!sIsActivityActive) {
                        // The lookup must follow initView, because setContentView is called there
                        // and the view does not exist before.
                        mEntryImg = findViewById(R.id.scratch_card_img);
                        mEntryImg.setVisibility(View.VISIBLE);
                        mEntryImg.setBackgroundResource(R.drawable.bg_call_end_activity);
                        mEntryImg.setOnClickListener(CallEndActivity.this);
                        // 设置 tag, 进行逻辑区分用
                        mEntryImg.setTag("2");
                    }
                    dismissProgress();
                } else {
                    fetchScratchCard(duration);
                }
            }
        });

    }


    /**
     * 获取当前活动的信息
     */
    private void fetchUserActivities() {
        // Tapping the tag "3" entry triggers this call; only on success does it continue through
        // PtClubFragment.goToFreePt.
        ApiHelper.fetchUserActivities(new ResultCallback() {

            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onSuccess(String data) {
                PtClubFragment.goToFreePt();
            }

            @Override
            public void onFailure2(ApiResultException e) {
                ToastUtils.showShort(e.getMessage());
            }

            @Override
            public void onRequestEnd() {
                dismissProgress();
            }

        });
    }

    /**
     * Requests a scratch card for this call id; the parsed body is kept in a field and read when
     * the request ends.
     */
    private void fetchScratchCard(long duration) {

        TreeMap<String, String> params = new TreeMap();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("callId", getIntent().getStringExtra(KEY_CALL_ID));
        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getDialCardUrl())
                .setSecurityParams(params)
                .enqueue(new ObjectHttpCallback<ScratchDetailVO>(ScratchDetailVO.class) {

            @Override
            public void onBodyParsed(ScratchDetailVO scratchDetailVO) {
                mScratchDetailVO = scratchDetailVO;
            }

            @Override
            public void onRequestEnd() {
                // The layout is built whether or not a card arrived; the card entry with tag "1"
                // is added only when parsing produced a non-null card.
                initView(duration);
                if (null != mScratchDetailVO) {
                    mEntryImg = findViewById(R.id.scratch_card_img);
                    mEntryImg.setVisibility(View.VISIBLE);
                    mEntryImg.setBackgroundResource(R.drawable.ic_dial_scratch_card);
                    mEntryImg.setOnClickListener(CallEndActivity.this);
                    // 设置 tag, 进行逻辑区分用
                    mEntryImg.setTag("1");
                }
                dismissProgress();
            }

        });
    }

    /**
     * Returns 70% of the price, cut down to 4 decimal places and without trailing zeros. For
     * example, "0.05" gives 0.035; "0.013" gives 0.0091; "0.00013" gives 0.000091, which
     * setScale(4, DOWN) cuts to 0.0000 and then prints as "0". A non-numeric string makes the
     * BigDecimal constructor throw NumberFormatException.
     */
    private String formatVipAmount(String price) {
        return new BigDecimal(price).multiply(new BigDecimal("0.7")).setScale(4, RoundingMode.DOWN).stripTrailingZeros().toString();
    }

    private void initCallEndView() {
        TextView rateTv = findViewById(R.id.call_end_rate_tv);
        TextView vipRateTv = findViewById(R.id.call_end_vip_rate_tv);
        TextView rateTitleTv = findViewById(R.id.call_end_rate_title_tv);
        View line = findViewById(R.id.line);

        String rate = getIntent().getStringExtra(KEY_CALL_RATE);
        String unit = getIntent().getStringExtra(KEY_CALL_UNIT);
        // A missing rate or the literal "0" hides the whole rate block, including the divider. Any
        // other value is shown both as is and at the VIP price.
        if (TextUtils.isEmpty(rate) || TextUtils.equals("0", rate)) {
            rateTv.setVisibility(View.GONE);
            vipRateTv.setVisibility(View.GONE);
            rateTitleTv.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        } else {
            line.setVisibility(View.VISIBLE);
            rateTv.setVisibility(View.VISIBLE);
            rateTitleTv.setVisibility(View.VISIBLE);
            rateTv.setText(rate + " " + unit + "/min");
            String vipTxt = formatVipAmount(rate) + " " + unit + "/min";
            vipRateTv.setVisibility(View.VISIBLE);
            vipRateTv.setText(vipTxt);
            // For VIP users the normal rate is struck through, so the reduced VIP rate reads as
            // the one that applies.
            if (AppConfig.getInstance().isVip()) {
                rateTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                rateTv.getPaint().setAntiAlias(true);
            }
        }
    }

    private void initNativeAd() {

        // A local native ad is preferred. If none is available, or it fails to show in the frame,
        // the default native ad fills the same frame.
        FrameLayout frame = findViewById(R.id.ad_placeholder_layout);

        boolean isShowAd = false;

        if (LocalNativeAdManager.hasAd()) {
            isShowAd = LocalNativeAdManager.showInFrame(frame, getResources().getColor(R.color.black));
        }

        // 记录是否展示了本地 ad
        LocalNativeAdManager.isShowingDialog = isShowAd;
        if (isShowAd) {
            AdMessageHandler.deleteAdConversationForAddress("totalk.address.ad_native");
        } else {
            // 默认 native ad
            DefaultNativeAdHelper.showDefaultNativeAd(this, frame, false);
        }
    }

    /**
     * Inflates the layout, so every findViewById in this class depends on it having run. Each
     * branch in onCreate and in both request callbacks calls it before touching views.
     */
    private void initView(long duration) {
        setContentView(R.layout.activity_call_end);

        TextView statusTv = findViewById(R.id.call_status_title);
        TextView statusCode = findViewById(R.id.call_status_content);
        TextView callEndMobileTv = findViewById(R.id.call_end_mobile_tv);
        ImageView callEndImIv = findViewById(R.id.call_end_im_iv);
        ImageView tapjoyIv = findViewById(R.id.game_center_img);
        ImageView pollfishIv = findViewById(R.id.reward_center_img);
        ImageView callEndCallIv = findViewById(R.id.call_end_call_iv);

        callEndMobileTv.setTextDirection(View.TEXT_DIRECTION_LTR);
        callEndCallIv.setOnClickListener(this);
        callEndImIv.setOnClickListener(this);
        tapjoyIv.setOnClickListener(this);
        pollfishIv.setOnClickListener(this);
        // 默认分享
        callEndImIv.setBackgroundResource(R.drawable.vector_call_end_invite);
        // Tag "1" means share by SMS. It becomes "2" (chat) only when the local user table has an
        // entry for this number with both a nickname and a username.
        callEndImIv.setTag("1");

        // 如果是注册用户, 则展示聊天
        EaseUser easeUser = DatabaseManager.getInstance(App.instance()).getUserDao()
                .getUserByPhone(mMobileNo);
        AppLogger.debug("CallEndActivity, easeUser: " + easeUser + " mMobileNo: " + mMobileNo);

        if (easeUser != null && !TextUtils.isEmpty(easeUser.getNickname())) {
            String tkId = easeUser.getUsername();
            AppLogger.debug("CallEndActivity, tkId: " + tkId);
            if (!TextUtils.isEmpty(tkId)) {
                callEndImIv.setBackgroundResource(R.drawable.vector_call_end_im);
                callEndImIv.setTag("2");
            }
        }

        String durationTxt = DateUtil.formatHms(duration);
        List<Integer> list = new ArrayList<>();
        list.add(57);
        list.add(58);
        list.add(59);
        list.add(0);

        // Durations of 59 seconds or more whose remainder modulo 60 is 57, 58, 59 or 0 are shown
        // one second longer. For example, 119 (remainder 59) is shown as 120, and 120 (remainder
        // 0) as 121; 58 is below 59 and stays as is.
        if (duration >= 59 && list.contains((int) (duration % 60))) {
            durationTxt = DateUtil.formatHms(duration + 1);
        }
        statusTv.setTextDirection(View.TEXT_DIRECTION_LTR);
        // A call with no duration shows the error message as the title, and the formatted zero
        // duration in the content line.
        if (duration > 0) {
            statusCode.setText(R.string.call_duration);
            statusTv.setText(durationTxt);
        } else {
            statusTv.setText(getIntent().getStringExtra(KEY_CALL_ERROR_MESSAGE));
            statusCode.setText(durationTxt);
        }
        callEndMobileTv.setText(mMobileNo);

        initCallEndView();
        initNativeAd();
    }

    @Override
    public void finish() {
        // If the local native ad was shown, it is cleared and reloaded and no interstitial is
        // attempted. The interstitial is requested for the running MainActivity instance, if one
        // is found.
        if (LocalNativeAdManager.isShowingDialog) {
            LocalNativeAdManager.clearAndReload();
        } else if (sIsShowAd) {
            InterstitialAd.showInterstitialIfEligible(AppLifecycleManager.getInstance().findActivity(MainActivity.class));
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts to any request code; only an explicit isScratched=true result hides the entry
        // image.
        if (null != mEntryImg && null != data) {
            boolean isScratched = data.getBooleanExtra("isScratched", false);
            if (isScratched) {
                mEntryImg.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Presses within the first 2000 ms are ignored, so the screen cannot be left right away.
        if (System.currentTimeMillis() - mStartTime >= SHOW_TIME) {
            super.onBackPressed();
        }

    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.scratch_card_img) {
            sIsShowAd = false;

            Object tag = v.getTag();
            // Tag "1" is set only when mScratchDetailVO is non-null, so the card passed here is
            // the one fetched for this call.
            if ("1".equals(tag)) {
                // 记一个事件
                AppUtils.logAccountEvent("scratch_dial_get_card");

                Intent intent = new Intent(this, ScratchCardActivity.class);
                intent.putExtra("data", mScratchDetailVO);
                // 用于判断来源
                intent.putExtra("id", "call_end");
                startActivityForResult(intent, 1);
            } else if ("2".equals(tag)) {
                // 返现活动
                createCallBackActivity();
            } else if ("3".equals(tag)) {
                // 参与活动
                fetchUserActivities();
            }
        } else if (v.getId() == R.id.call_end_im_iv) {
            sIsShowAd = false;

            Uri uri = Uri.parse("smsto:" + mMobileNo);
            Object type = v.getTag();

            if ("1".equals(type)) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.putExtra("sms_body", getString(R.string.call_end_share_msg));
                startActivity(intent);
            } else if ("2".equals(type)) {
                // The user is looked up again instead of cached. Tag "2" was set only after the
                // same lookup returned a user with a non-empty username.
                EaseUser easeUser = DatabaseManager.getInstance(App.instance()).getUserDao()
                        .getUserByPhone(mMobileNo);
                ChatActivity.actionStart(this, easeUser.getUsername(), 1);
            }
        } else if (v.getId() == R.id.call_end_call_iv) {
            // The flag passed is the negation of KEY_IS_FROM_SYSTEM_CALL, which defaults to false,
            // so calls not started from the system dialer pass true.
            CallManager.getInstance().startCallOutgoing(App.instance(), mMobileNo, !getIntent().getBooleanExtra(KEY_IS_FROM_SYSTEM_CALL, false));
            finish();
        } else if (v.getId() == R.id.game_center_img) {

            // The progress indicator is dismissed only by the callback's onError or onFinish.
            showProgress();
            AppUtils.logAccountEvent("start_pollfish");
            PollfishOfferWall.getInstance().show(this, AppConfig.getInstance().getAccountId(), new AdListenerHolder.AdCallback() {

                @Override
                public void onError(String message) {
                    dismissProgress();
                    ToastUtils.showShort(message);
                }

                @Override
                public void onFinish() {
                    dismissProgress();
                }
            });

        } else if (v.getId() == R.id.reward_center_img) {

            // Chooses between two offer walls: values of 50 and up connect Tapjoy with a progress
            // indicator, smaller values only initialise BitLabs for the account.
            int r = TkMobUtils.randomInt(0, 100);
            
            if (r >= 50) {
                showProgress();
                TapjoyOfferWall.getInstance().connect(this, AppConfig.getInstance().getAccountId(), new AdListenerHolder.AdCallback() {

                    @Override
                    public void onError(String message) {
                        dismissProgress();
                        ToastUtils.showShort(message);
                    }

                    @Override
                    public void onFinish() {
                        dismissProgress();
                    }
                });
            } else {
                BitlabsManager.getInstance().init(AppConfig.getInstance().getAccountId());
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Minutes are rounded up and charged at the VIP rate when the user is VIP. For example, 30
        // seconds counts as 1 minute, 60 as 1, 125 as 3 (2 plus a partial minute), and 0 as 0,
        // which gives a cost of 0.
        long duration = getIntent().getLongExtra(KEY_CALL_DURATION, 0);
        mMobileNo = getIntent().getStringExtra(KEY_MOBILE_NO);
        String rate = getIntent().getStringExtra(KEY_CALL_RATE);
        BigDecimal allRateBd = null;

        if (!TextUtils.isEmpty(rate)) {
            long minutes = duration / 60;
            if (duration < 60 && duration > 0) {
                minutes = 1;
            } else {
                if (duration % 60 > 0) {
                    minutes++;
                }
            }
            if (AppConfig.getInstance().isVip()) {
                rate = formatVipAmount(rate);
            }
            allRateBd = new BigDecimal(minutes).multiply(new BigDecimal(rate));
            AppLogger.debug("CallEndActivity, minutes: " + minutes);
            AppLogger.debug("CallEndActivity, rate: " + rate);
            AppLogger.debug("CallEndActivity, allRateBd: " + allRateBd.toString());
        }

        String errorCode = getIntent().getStringExtra(KEY_CALL_ERROR_CODE);
        // The error-code branch comes first, so this entry (tag "3") replaces any cash-back or
        // scratch-card handling for that call.
        if (TextUtils.equals("92002", errorCode)) {
            initView(duration);
            mEntryImg = findViewById(R.id.scratch_card_img);
            mEntryImg.setVisibility(View.VISIBLE);
            mEntryImg.setBackgroundResource(R.drawable.ic_call_end_no_pt);
            mEntryImg.setOnClickListener(this);
            // 设置 tag, 进行逻辑区分用
            mEntryImg.setTag("3");
        } else if (allRateBd != null && allRateBd.compareTo(new BigDecimal(10)) >= 0) {

            showProgress();
            fetchGetCallBackActivity(duration);
        } else if (duration >= CALL_DURATION_SHOW_SCRATCH) {

            // 只有通话时长达到 CALL_DURATION_SHOW_SCRATCH 秒才请求刮刮卡
            showProgress();
            // The request is started after a 500 ms delay; the screen stays without a layout until
            // the request ends.
            TkMobUtils.runDelayed(() -> {
                fetchScratchCard(duration);
            }, 500);
        } else {
            initView(duration);
        }

        // 非 VIP 按配置的时间间隔弹出 VIP 弹窗
        if (!AppConfig.getInstance().isVip()) {
            // The dialog is posted 100 ms later so it is shown after the current onCreate pass has
            // finished.
            if (AppConfig.getInstance().shouldShowVipDialog(VIPDialogFragment.CALL_END_SHOW_TIME)) {
                TkMobUtils.runDelayed(() -> {
                    VIPDialogFragment.show(getSupportFragmentManager());
                }, 100);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // Home is always consumed, but it closes the screen only after the same 2000 ms wait
            // as the back button.
            if (System.currentTimeMillis() - mStartTime >= SHOW_TIME) {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
