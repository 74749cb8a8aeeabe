/*
 * Shows the user's profile page: the local mobile number, the nickname, a star badge derived from
 * a server score, and rows that open other screens. Each onResume refreshes the score, repaints
 * every row in VIP or non-VIP colors from the shared AppConfig singleton, and may request an
 * interstitial ad after the wallet row was tapped. A local broadcast receiver, registered in
 * onCreate and removed in onDestroy, repaints the rows whenever the "MSG_CHANGED" action is sent.
 * Rows that need server data first run a request and show a progress indicator until it ends.
 */
package com.pririvan.totalk.ui.me;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pririvan.totalk.ui.me.AboutUsActivity;
import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.InterstitialAd;
import com.pririvan.totalk.cfg.CommonConfig;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.section.chat.views.SecondNumberDescDialogFragment;
import com.pririvan.totalk.chat.section.contact.activity.ContactListActivity;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.ui.assistance.PtClubFragment;
import com.pririvan.totalk.ui.base.BaseFragment;
import com.pririvan.totalk.ui.goip.MyDeviceActivity;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.ui.main.MainFragment;
import com.pririvan.totalk.ui.reward.GroupChatActivity;
import com.pririvan.totalk.ui.wallet.MyWalletActivity;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.view.HorizontalView;
import com.hyphenate.easeui.vo.MyPhoneNumberVO;
import com.safedk.android.utils.Logger;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MeFragment extends BaseFragment implements View.OnClickListener {
    private TextView mTextNumber;
    private TextView mTextName;
    private HorizontalView mHvVip;
    private HorizontalView mHvFriends;
    private HorizontalView mHvImSetting;
    private HorizontalView mHvBalance;
    private HorizontalView mHvMyDevice;
    private HorizontalView mHvChatRoom;
    private HorizontalView mHvAboutUs;

    private HorizontalView mRecords;
    private HorizontalView mPhoneNumber;
    private HorizontalView mHvIpCall;
    private ImageView mUseStar;
    private ImageView mVipTagImg;

    /**
     * Set only when the wallet row is tapped, and cleared only when the ad is requested in
     * onResume. A VIP user leaves it set, so the ad can still follow on a later resume after VIP
     * status ends. As an instance field it starts false for each new fragment.
     */
    private boolean sIsShowInterstitial = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered here instead of in onCreateView so that its lifetime matches
        // the unregister in onDestroy. It may therefore fire before the views exist, which is why
        // setVip returns early when mHvVip is null.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pririvan.totalk.MSG_CHANGED");
        LocalBroadcastManager.getInstance(mContext)
                .registerReceiver(mVipChangeReceiver, intentFilter);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        mTextNumber = view.findViewById(R.id.text_number);
        mTextName = view.findViewById(R.id.text_name);
        mUseStar = view.findViewById(R.id.use_star_iv);
        mVipTagImg = view.findViewById(R.id.vip_tag_img);

        mRecords = view.findViewById(R.id.hv_record);
        mHvFriends = view.findViewById(R.id.hv_friends);
        mHvVip = view.findViewById(R.id.hv_vip);
        mHvImSetting = view.findViewById(R.id.hv_im);
        mHvBalance = view.findViewById(R.id.hv_balance);
        mHvMyDevice = view.findViewById(R.id.hv_my_device);
        mHvChatRoom = view.findViewById(R.id.hv_chat_room);
        mHvAboutUs = view.findViewById(R.id.hv_about_us);
        mPhoneNumber = view.findViewById(R.id.hv_numbers);
        mHvIpCall = view.findViewById(R.id.hv_ip_call);

        // Every row shares this fragment as its click listener, and onClick tells them apart by
        // view id.
        mHvFriends.setOnClickListener(this);
        mHvVip.setOnClickListener(this);
        mHvImSetting.setOnClickListener(this);
        mHvBalance.setOnClickListener(this);
        mHvMyDevice.setOnClickListener(this);
        mHvChatRoom.setOnClickListener(this);
        mRecords.setOnClickListener(this);
        mHvAboutUs.setOnClickListener(this);
        mPhoneNumber.setOnClickListener(this);
        mHvIpCall.setOnClickListener(this);

        view.findViewById(R.id.pt_club_layout)
                .setOnClickListener(this);

        view.findViewById(R.id.layout_account)
                .setOnClickListener(this);

        view.findViewById(R.id.follow_layout)
                .setOnClickListener(this);
        view.findViewById(R.id.use_star_layout)
                .setOnClickListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mVipChangeReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // queryScore first resets the badge to zero stars, so a failed or unparsable response
        // leaves the lowest badge showing.
        queryScore();
        setVip();

        // The ad is requested only when both conditions hold. For example, a non-VIP user who taps
        // the wallet row and comes back gets one request, and the flag is reset. A VIP user in the
        // same case gets no ad and the flag stays true.
        if (!AppConfig.getInstance().isVip() && sIsShowInterstitial) {
            sIsShowInterstitial = false;
            InterstitialAd.showInterstitialIfEligible(AppLifecycleManager.getInstance()
                .findActivity(MainActivity.class));
        }

        AppConfig appConfig = AppConfig.getInstance();
        // Keeps the phone number in left-to-right order even under a right-to-left locale.
        mTextNumber.setTextDirection(View.TEXT_DIRECTION_LTR);
        mTextNumber.setText(appConfig.getLocalMobileNumber());
        String txtName = appConfig.getNickName();

        // A null or empty nickname hides the name view instead of leaving a blank line.
        if (!TextUtils.isEmpty(txtName)) {
            mTextName.setVisibility(View.VISIBLE);
            mTextName.setText(txtName);
        } else {
            mTextName.setVisibility(View.GONE);
        }
    }

    /**
     * color is a color resource id that is passed to both the icon tint and the text color of each
     * row. Passing no views does nothing.
     */
    private void setVipViewColor(@ColorRes int color, HorizontalView... views) {
        for (HorizontalView horizontalView : views) {
            horizontalView.setLeftImgTint(color);
            horizontalView.setLeftTextColor(color);
        }
    }

    /**
     * It is public so that the broadcast receiver and the VIP refresh callback can repaint the
     * rows. It does nothing until onCreateView has assigned the row views.
     */
    public void setVip() {
        if (mHvVip == null) {
            return;
        }
        if (AppConfig.getInstance().isVip()) {
            mHvVip.setTextLeft(R.string.my_vip);
            mVipTagImg.setVisibility(View.VISIBLE);

            setVipViewColor(R.color.color_c38832,
                mHvVip, mHvImSetting, mHvAboutUs,
                mHvBalance, mHvMyDevice, mHvChatRoom,
                mRecords, mHvFriends, mPhoneNumber,
                mHvIpCall);

            // When the stored expiry time is now or already past while the flag still says VIP, a
            // silent refresh runs (false means no details screen opens). For example, with an
            // expiry of 1000 and a current time of 1500, the refresh runs, and its success handler
            // repaints the rows as non-VIP if the status has ended.
            if (System.currentTimeMillis() >= AppConfig.getInstance().getVipInfo().getExpiryTime()) {
                fetchVipData(false);
            }
        } else {
            mVipTagImg.setVisibility(View.GONE);
            mHvVip.setTextLeft(R.string.join_vip);

            setVipViewColor(R.color.color_19b4f5,
                mHvVip, mHvImSetting, mHvAboutUs,
                mHvBalance, mHvMyDevice, mHvChatRoom,
                mRecords, mHvFriends, mPhoneNumber,
                mHvIpCall);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hv_friends: {
                startActivity(ContactListActivity.class);
            }
            break;

            case R.id.hv_vip: {
                // Paused members also go through the refresh so that they reach the details
                // screen. A user who is neither VIP nor paused gets the join dialog instead.
                if (AppConfig.getInstance().isVip() || AppConfig.getInstance().isVipPaused()) {
                    fetchVipData(true);
                } else {
                    VIPDialogFragment.show(getFragmentManager());
                }
            }
            break;

            case R.id.hv_im: {
                startActivity(ImSettingActivity.class);
            }
            break;

            case R.id.hv_ip_call: {
                startActivity(IpCallActivity.class);
            }
            break;

            case R.id.hv_chat_room: {
                startActivity(GroupChatActivity.class);
            }
            break;

            case R.id.hv_about_us: {
                startActivity(AboutUsActivity.class);
            }
            break;

            case R.id.hv_balance: {
                // Arms the interstitial for the next onResume, which runs when the user returns
                // from the wallet.
                sIsShowInterstitial = true;
                startActivity(MyWalletActivity.class);
            }
            break;

            case R.id.hv_my_device: {
                startActivity(MyDeviceActivity.class);
            }
            break;

            case R.id.hv_numbers: {
                showProgress();
                // The response string is not read. The choice that follows uses the number list
                // held by AppConfig after the call.
                ApiHelper.fetchMyPhoneNumbers(new ResultCallback() {
                    @Override
                    public void onSuccess(String response) {
                        dismissProgress();
                        // The number list is only shown when a non-local number exists
                        boolean has = false;
                        List<MyPhoneNumberVO> nums = AppConfig.getInstance().getMyPhoneNumbers();
                        // A null list, or one with only local numbers, leaves has false and shows
                        // the second-number description dialog instead of the list screen.
                        if (nums != null) {
                            for (MyPhoneNumberVO myPhoneNumberVO : nums) {
                                if (!myPhoneNumberVO.isLocal()) {
                                    has = true;
                                    break;
                                }
                            }
                        }

                        if (has) {
                            startActivity(MyPhoneNumberActivity.class);
                        } else {
                            SecondNumberDescDialogFragment
                                .showUpNickDialog(getChildFragmentManager());
                        }
                    }

                    @Override
                    public void onFailure2(ApiResultException e) {
                        // On failure only the generic request-failed toast is shown, and no screen
                        // opens.
                        dismissProgress();
                        ToastUtils.showResId(R.string.request_failed);
                    }

                });
            }
                break;

            case R.id.hv_record: {
                startActivity(MyRecordListActivity.class);
            }
            break;

            case R.id.pt_club_layout: {
                fetchUserActivities();
            }
            break;

            case R.id.layout_account: {
                startActivity(AccountSettingActivity.class);
            }
            break;

            case R.id.follow_layout: {
                AppUtils.showFollowDialog(mContext);
            }
            break;

            case R.id.use_star_layout: {
                // The score description page follows the app language: Chinese gets the Chinese
                // URL, and every other language gets the English one.
                if (AppUtils.isChinese()) {
                    ApiHelper.openWebView(mContext, ApiUrls.getZhScoreDescUrl());
                } else {
                    ApiHelper.openWebView(mContext, ApiUrls.getEnScoreDescUrl());
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Every activity launch in this fragment goes through this method, which builds an explicit
     * intent and passes it to the static helper below.
     */
    private void startActivity(Class clazz) {
        startFragmentActivity(this,new Intent(mContext, clazz));
    }

    private void queryScore() {
        TreeMap<String, Object> params = new TreeMap<>();
        // The account id is put in a TreeMap, so the security parameters are kept sorted by key.
        params.put("accountId", AppConfig.getInstance().getAccountId());

        mUseStar.setBackgroundResource(R.drawable.user_star_0);

        ApiHelper.newRequestBuilder()
            .setUrl(ApiUrls.getWalletScoreUrl())
            .setSecurityParams(params)
            .enqueue(new ResultCallback() {

                @Override
                public void onSuccess(String response) {
                    // Returns without drawing when the badge view was never assigned.
                    if (mUseStar == null) {
                        return;
                    }

                    try {
                        JSONObject object = new JSONObject(response);

                        double score = object.getDouble("score");

                        AppLogger.debug("meFragment, score:  " + score);

                        AppConfig.getInstance().setUserIsActivity(true);
                        // The score maps to bands: below 1.0 gives zero stars and marks the user
                        // inactive, [1,2) gives one star, [2,3) gives two, and 3.0 or more gives
                        // three. For example, 2.5 shows user_star_2 and keeps the activity flag at
                        // the true set just above. A response without "score" throws, and the
                        // error is logged while the earlier reset badge stays.
                        if (score < 1.0) {
                            AppConfig.getInstance().setUserIsActivity(false);
                            mUseStar.setBackgroundResource(R.drawable.user_star_0);
                        } else if (score < 2.0) {
                            mUseStar.setBackgroundResource(R.drawable.user_star_1);
                        } else if (score < 3.0) {
                            mUseStar.setBackgroundResource(R.drawable.user_star_2);
                        } else {
                            mUseStar.setBackgroundResource(R.drawable.user_star_3);
                        }
                    } catch (JSONException e) {
                        AppLogger.error("meFragment, e:  " + e);
                    }
                }

            });
    }

    /**
     * gotoDetailsOnSuccess is true for a tap on the VIP row, which opens the details screen on
     * success and toasts the error on failure. It is false for the silent refresh from setVip,
     * which only acts when VIP status has ended. The progress indicator runs from onStart to
     * onRequestEnd.
     */
    private void fetchVipData(boolean gotoDetailsOnSuccess) {
        ApiHelper.fetchVipExtension(new ResultCallback() {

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
                // The outcome is read from AppConfig, not from the response. If the user is
                // neither active nor paused VIP, the user is told the VIP has expired, the rows
                // are repainted as non-VIP, and the details screen is skipped even for a tap.
                if (!AppConfig.getInstance().isVip() && !AppConfig.getInstance().isVipPaused()) {
                    ToastUtils.showResId(R.string.vip_expired);
                    setVip();
                    return;
                }

                if (gotoDetailsOnSuccess) {
                    startFragmentActivity(MeFragment.this,new Intent(mContext, MyVipActivity.class));
                }
            }

            @Override
            public void onFailure2(ApiResultException e) {
                if (gotoDetailsOnSuccess) {
                    ToastUtils.showShort(e.getMessage());
                }
            }

        });
    }

    /**
     * On success it goes to the free PT section, stores the current time as the red-dot time, and
     * asks the parent MainFragment to redraw its message tab icon. A null parent skips that
     * redraw.
     */
    private void fetchUserActivities() {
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
                PtClubFragment.goToFreePt();

                CommonConfig.getInstance().setFreePtRedDotTime(System.currentTimeMillis());
                MainFragment fragment = (MainFragment) getParentFragment();
                if (fragment != null) {
                    fragment.setMsgTabIcon();
                }
            }

            @Override
            public void onFailure2(ApiResultException e) {
                ToastUtils.showShort(e.getMessage());
            }

        });
    }

    /**
     * Declared as a field so that the same instance is passed to both registerReceiver and
     * unregisterReceiver. Any broadcast with the registered action triggers a repaint, whatever
     * extras it carries.
     */
    private final BroadcastReceiver mVipChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setVip();
        }

    };

    /**
     * Writes a log line and then starts the activity from the given fragment. A null intent is
     * ignored after the log line.
     */
    public static void startFragmentActivity(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }

}
