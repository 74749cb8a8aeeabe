/*
 * Runs the in-call screen for a conference call. onCreate lays out the views, creates the RTC
 * engine through CallManager and registers a proximity listener. It then calls initViewMode, which
 * reads the app-wide InCallVM call info to choose the visible panels and whether to dial at once.
 * Later changes to that LiveData drive both the UI and the call flow: a running state starts the
 * one-second timer, and a ROOM_RUNNING state redials with recording on. Clicks and toggles write
 * back into InCallVM and the engine. Hangup, reject and the ended or error states reach exit(),
 * and the static starters fill InCallVM before opening the page or the foreground InCallService.
 */
package com.pririvan.totalk.ui.dial;

import AdListenerHolder.BannerAdCallback;

import callback.ResultCallBack;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.lifecycle.Observer;

import com.beltanex.sdk.FYOptionData;
import com.beltanex.sdk.FYRtcEngine;
import com.pririvan.tkmob.InCallBannerAd;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.totalk.App;
import com.pririvan.totalk.util.CallState;
import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.LauncherNativeAdManager;
import com.pririvan.totalk.business.MessageNotifier;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.ChatManager;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.livedatas.LiveDataBus;
import com.pririvan.totalk.chat.common.repositories.GroupFetcher;
import com.pririvan.totalk.chat.section.chat.activity.ChatRoomActivity;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.service.InCallService;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.ui.dial.viewmode.InCallVM;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.AudioUtils;
import com.pririvan.totalk.util.CallFloatUtil;
import com.pririvan.totalk.util.CallManager;
import com.pririvan.totalk.util.DateUtil;
import com.pririvan.totalk.util.RingingUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.view.CallControlButton;
import com.pririvan.totalk.view.CheckedTextView;
import com.pririvan.totalk.vo.CallAuthVO;
import com.pririvan.totalk.vo.InCallVO;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.model.EaseEvent;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.CircleTextImageView;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import listeners.CallbackNotifier;

/**
 * In-call page of a chat room conference call.
 */
public class ChatRoomInCallActivity extends BaseActivity implements View.OnClickListener, CheckedTextView.OnCheckedChangeListener {

    /**
     * What identifies the CallUiHandler message that refreshes the elapsed-time label and re-posts
     * itself one second later. The label counts up from the call's start time.
     */
    private static final int MSG_COUNT_DOWN = 1;

    private Context mContext;
    /**
     * Holds seconds since the call's start time. It is recomputed from the clock on each tick
     * rather than incremented, so a delayed tick cannot make it drift.
     */
    private long mCallDuration = 0;
    private TextView mTextState;
    private TextView mTextDisplayName;
    private View mPanelCallGoing;
    private View mPanelCallIncoming;
    private View mPanelCallControl;
    private CheckedTextView mRecordCtv;
    private TextView mRecordTv;
    /**
     * Read from the system DTMF setting in onResume; while it is false, playTone returns at once.
     */
    private boolean mDTMFToneEnabled;
    /**
     * Created in onResume and released in onPause, always under mToneGeneratorLock. It stays null
     * while paused or when creation threw, and playTone checks for that.
     */
    private ToneGenerator mToneGenerator;
    private final StringBuilder mDtmfBuffer = new StringBuilder();
    private final Object mToneGeneratorLock = new Object();
    /**
     * Set by end(); the only other use is the log line written when an ended or error state
     * arrives.
     */
    private boolean mIsHangup = false;
    private CallUiHandler mHandler;
    /**
     * Fetched from the application-level provider, so the static starters, the floating window
     * code and this page all share one call info. That call info outlives this activity.
     */
    InCallVM mInCallVM = App.instance().getAppViewModelProvider().get(InCallVM.class);
    private FYRtcEngine mFYRtcEngine;
    /**
     * Identifies the handler message that toggles the recording dot between visible and invisible
     * once a second while a record id is set.
     */
    private static final int MSG_RECORD = 4;
    private View mRecordView;
    private LinearLayout mChatRoomUserLayout;
    private ImageView mAddUserImg;
    /**
     * Built on the first hangup tap of an outgoing call, then reused. Its destroy and leave rows
     * route back into onClick.
     */
    private BottomSheetDialog mBottomSheetDialog;
    LinearLayout mAdLayout;
    private View mCallingMinimize;// minimizes the call page

    /**
     * Requests recording authorization for the current call
     */
    private void callAuth() {
        // A TreeMap keeps the signed parameters in key order. The call info must be present here;
        // the record toggle is only enabled after a running state has been observed.
        TreeMap<String, String> securityInfo = new TreeMap<>();
        securityInfo.put("accountId", AppConfig.getInstance().getAccountId());
        securityInfo.put("isRecord", "Y");
        securityInfo.put("mobileNo", mInCallVM.getCallInfo().getValue().getNumber());
        securityInfo.put("isAnonymous", "N");
        AppLogger.debug("do call auth map: " + securityInfo);
        PostRequest postRequest = ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getCallAuthUrl())
                .setSecurityParams(securityInfo);

        // Both paths restore the same UI when recording is not granted: they hide the label and
        // dot, re-enable the toggle and uncheck it. Unchecking is harmless because
        // onCheckedChanged only acts on the record toggle when it becomes checked.
        postRequest.enqueue(new ObjectHttpCallback<CallAuthVO>(CallAuthVO.class) {

            @Override
            public void onFailure2(ApiResultException e) {
                mRecordTv.setVisibility(View.GONE);
                mRecordView.setVisibility(View.GONE);
                // A "92002" error code shows the server's own message; any other code shows the
                // generic recording failure text.
                if (TextUtils.equals(e.getErrorCode(), "92002")) {
                    ToastUtils.showShort(e.getMessage());
                } else {
                    ToastUtils.showResId(R.string.recoding_fail);
                }
                mRecordCtv.setmCheckeEnable(true);
                mRecordCtv.setChecked(false);
            }

            @Override
            public void onBodyParsed(CallAuthVO res) {
                if (res != null) {
                    if (res.getDialPstnInfo() != null && res.getDialPstnInfo().isRecord()) {
                        // Storing the record id makes getOptionData send it as the call data
                        // instead of a fresh id. Any later running state then shows the toggle as
                        // locked and recording. The current engine call is ended right after.
                        mInCallVM.getSIsChatRoomRecordId().setValue(res.getDialPstnInfo().getData());
                        mFYRtcEngine.endCall();
                    } else {
                        mRecordTv.setVisibility(View.GONE);
                        mRecordView.setVisibility(View.GONE);
                        ToastUtils.showResId(R.string.recoding_fail);
                        mRecordCtv.setmCheckeEnable(true);
                        mRecordCtv.setChecked(false);
                    }

                } else {
                    mRecordTv.setVisibility(View.GONE);
                    mRecordView.setVisibility(View.GONE);
                    ToastUtils.showResId(R.string.recoding_fail);
                    mRecordCtv.setmCheckeEnable(true);
                    mRecordCtv.setChecked(false);
                }

            }
        });

    }

    private void destroyGroup(String groupId) {
        AppLogger.debug("destroyGroup: " + groupId);
        // Destroying the group is asynchronous. Only success posts a "group_leave" event for the
        // group id on the "group_change" bus; an error is logged and shown to the user.
        EMClient.getInstance().groupManager().asyncDestroyGroup(groupId, new EMCallBack() {
            @Override
            public void onSuccess() {
                LiveDataBus.getInstance().with("group_change").postValue(EaseEvent.create("group_leave", EaseEvent.TYPE.GROUP, groupId));
            }

            @Override
            public void onError(int i, String s) {
                AppLogger.warn("destroyGroup error: " + i + ", " + s);
                ToastUtils.showResId(R.string.request_failed);
            }

            @Override
            public void onProgress(int i, String s) {
                // Progress reports are only forwarded to CallbackNotifier; nothing on screen
                // changes.
                CallbackNotifier.notifyCallback(this, i, s);
            }
        });
    }

    /**
     * Hangs up the call and leaves the page
     *
     * @param inCallVO call information, may be null
     */
    private void end(InCallVO inCallVO) {
        // The work is posted to the UI thread because end() is also called from GroupFetcher
        // callbacks. The call info is marked hung up and republished before the engine call ends,
        // and CallManager's state is reset before the page closes.
        TkMobUtils.runOnUiThread(() -> {

            mIsHangup = true;

            // Clears the PSTN-switch flag so that nothing reads the ended call as switching to a
            // PSTN call.
            mInCallVM.getMSwitchPstnCall().setValue(false);

            if (inCallVO != null) {
                inCallVO.setHangUp(true);
                mInCallVM.getCallInfo().setValue(inCallVO);
            }

            mFYRtcEngine.endCall();

            mTextState.setText(R.string.call_ended);
            CallManager.getInstance().resetCallState();

            exit();
        });
    }

    /**
     * Every route out of the call ends here, including initViewMode when no call info exists.
     * Because of that, onCreate must create mHandler before initViewMode runs.
     */
    private void exit() {
        AppLogger.debug("===================>>> ChatRoomInCallActivity exit");
        AppLifecycleManager.getInstance().finishActivitiesOfClass(ChatRoomActivity.class);
        // Pending timer and blink messages are removed so the handler does not update views of a
        // finishing activity.
        if (mHandler.hasMessages(MSG_COUNT_DOWN))
            mHandler.removeMessages(MSG_COUNT_DOWN);
        if (mHandler.hasMessages(MSG_RECORD))
            mHandler.removeMessages(MSG_RECORD);
        LauncherNativeAdManager.getInstance().releaseCallAds();
        AppLifecycleManager.getInstance().finishActivitiesOfClass(ChatRoomActivity.class);
        finish();
    }

    /**
     * Builds the engine options for each dial. Only the record flag differs between the first dial
     * and a recording redial.
     */
    private FYOptionData getOptionData(boolean isRecord) {
        FYOptionData optionData = new FYOptionData();
        optionData.maxDuration = 4 * 60 * 60;
        optionData.isRecord = isRecord;
        String recordId = mInCallVM.getSIsChatRoomRecordId().getValue();
        // An empty or null record id gives a new app call id, so each plain dial gets its own id.
        // After callAuth has stored an id, a dial made with isRecord true carries that id.
        optionData.data = TextUtils.isEmpty(recordId) ? CallManager.generateAppCallId() : recordId;
        return optionData;
    }

    private void initBannerAd() {
        // Loads only when the container is empty, so repeated running-state updates do not request
        // another banner. The callback swaps in the loaded view.
        if (mAdLayout != null && mAdLayout.getChildCount() <= 0) {
            mAdLayout.setVisibility(View.VISIBLE);
            InCallBannerAd.getInstance().loadBanner(this, new BannerAdCallback() {
                @Override
                public void onAdLoaded(View adView, String adId) {
                    mAdLayout.removeAllViews();
                    mAdLayout.addView(adView);
                }
            });
        }

    }

    private void initView() {
        mAdLayout = findViewById(R.id.ad_layout);

        mRecordView = findViewById(R.id.red_circle_record_view);
        mRecordTv = findViewById(R.id.record_tv);
        mTextDisplayName = findViewById(R.id.text_display_name);
        mTextState = findViewById(R.id.text_state);
        mCallingMinimize = findViewById(R.id.calling_minimize_rv);
        mPanelCallGoing = findViewById(R.id.panel_call_going);
        mPanelCallIncoming = findViewById(R.id.panel_call_incoming);
        mPanelCallControl = findViewById(R.id.panel_call_control);

        CallControlButton ccbHangup = findViewById(R.id.ccb_hangup);

        mChatRoomUserLayout = findViewById(R.id.chat_room_user_layout);

        mAddUserImg = findViewById(R.id.add_user);
        mRecordCtv = findViewById(R.id.ctv_record);

        // Call In Progress Control
        CallControlButton ccbAnswer = findViewById(R.id.ccb_answer);
        CallControlButton ccbReject = findViewById(R.id.ccb_reject);

        CheckedTextView ctvMute = findViewById(R.id.ctv_mute);

        CheckedTextView ctvSpeaker = findViewById(R.id.ctv_speaker);

        // Mute and speaker toggles start from the shared InCallVM values, so reopening the page
        // keeps the user's earlier choices.
        ctvMute.setChecked(mInCallVM.getSIsMute().getValue());
        ctvSpeaker.setChecked(mInCallVM.getSIsSpeaker().getValue());

        // Control Listener
        ccbAnswer.setOnClickListener(this);
        mAddUserImg.setOnClickListener(this);
        ccbReject.setOnClickListener(this);
        ccbHangup.setOnClickListener(this);
        mCallingMinimize.setOnClickListener(this);

        // Sub panel Listener
        ctvMute.setOnCheckedChangeListener(this);
        ctvSpeaker.setOnCheckedChangeListener(this);
        mRecordCtv.setOnCheckedChangeListener(this);

        // Recording starts disabled; the running-state branch in the call info observer enables it
        // when no record id is set yet.
        mRecordCtv.setmCheckeEnable(false);

    }

    private void initViewMode() {
        // Sets the first screen from the call info present at open time. Later changes come
        // through the observer registered below.
        InCallVO inCallVO = mInCallVM.getCallInfo().getValue();
        if (null == inCallVO) {
            exit();
            return;
        }

        // Recording is offered only on calls this user placed; incoming conference calls hide the
        // control.
        if (!inCallVO.isIncomingCall()) {
            mRecordCtv.setVisibility(View.VISIBLE);
        } else {
            mRecordCtv.setVisibility(View.GONE);
        }

        setName(inCallVO);
        int callState = inCallVO.getCallState();
        // STATE_DIAL dials at once without recording. STATE_RUNNING (a page reopened mid-call)
        // only loads the banner for outgoing calls. The two incoming states show the answer panel
        // unless the call info says it was already answered.
        switch (callState) {
            case InCallActivity.STATE_DIAL:
                mPanelCallIncoming.setVisibility(View.GONE);
                mPanelCallGoing.setVisibility(View.VISIBLE);
                mPanelCallControl.setVisibility(View.VISIBLE);
                mTextState.setText(R.string.waiting_call_response);
                startOutgoingCall(false);
                break;
            case InCallActivity.STATE_RUNNING:
                if (!inCallVO.isIncomingCall()) {
                    initBannerAd();

                }
                break;
            case InCallActivity.STATE_PUSH_INCOMING:
                mPanelCallIncoming.setVisibility(View.VISIBLE);
                mPanelCallGoing.setVisibility(View.GONE);
                mPanelCallControl.setVisibility(View.GONE);
                mTextState.setText(R.string.pre_call_incoming);
                if (inCallVO.isAnswer()) {

                    RingingUtils.getInstance().stopRinging();
                    mTextState.setText(R.string.call_incoming_connect);
                    mPanelCallIncoming.setVisibility(View.GONE);
                    mPanelCallGoing.setVisibility(View.VISIBLE);
                    mPanelCallControl.setVisibility(View.VISIBLE);
                }
                break;
            // When an answer is already recorded, the foreground call service is stopped before
            // answer() dials into the room from this page.
            case CallState.ROOM_INCOMING:
                mPanelCallIncoming.setVisibility(View.VISIBLE);
                mPanelCallGoing.setVisibility(View.GONE);
                mPanelCallControl.setVisibility(View.GONE);
                mTextState.setText(R.string.call_incoming);
                if (inCallVO.isAnswer()) {
                    CallManager.getInstance().stopForegroundService();
                    answer();
                }
                break;
            default:
                break;
        }

        // Observed Value Changes
        setRoomUsersLayout(mInCallVM.getChatRoomInCallUsers().getValue());
        // A change to the selected list redraws with the current in-call list, and a change to the
        // in-call list redraws with the new list. Either way, connection dots follow both lists.
        mInCallVM.getSelectChatRoomUsers().observe(ChatRoomInCallActivity.this, (List<String> strings) -> setRoomUsersLayout(mInCallVM.getChatRoomInCallUsers().getValue()));
        mInCallVM.getChatRoomInCallUsers().observe(ChatRoomInCallActivity.this, (List<String> strings) -> setRoomUsersLayout(strings));

        // Reacts to each later call info change; a null value closes the page.
        mInCallVM.getCallInfo().observe(ChatRoomInCallActivity.this, new Observer<InCallVO>() {
            @Override
            public void onChanged(InCallVO callInfo) {
                if (null == callInfo) {
                    AppLogger.debug("ChatRoomInCallActivity inCallVO is null exit");
                    exit();
                    return;
                }

                AppLogger.debug("ChatRoomInCallActivity, " + " CallState:" + callInfo);
                // start time, direction and answer state are read from the call info the page was opened with
                switch (callInfo.getCallState()) {
                    case InCallActivity.STATE_OUTGOING:
                        mPanelCallIncoming.setVisibility(View.GONE);
                        mPanelCallGoing.setVisibility(View.VISIBLE);
                        mPanelCallControl.setVisibility(View.VISIBLE);
                        break;
                    case InCallActivity.STATE_RINGING:
                        if (callInfo.isImUser())
                            mTextState.setText(R.string.call_ring);
                        break;
                    case InCallActivity.STATE_RUNNING:
                        RingingUtils.getInstance().stopRinging();
                        mCallingMinimize.setVisibility(View.VISIBLE);
                        mPanelCallIncoming.setVisibility(View.GONE);
                        mPanelCallGoing.setVisibility(View.VISIBLE);
                        mPanelCallControl.setVisibility(View.VISIBLE);
                        // Example: a start time 65,000 ms before now gives 65 seconds, which
                        // formatElapsedTime renders for the label. Later ticks in CallUiHandler
                        // repeat the same calculation.
                        mCallDuration = (System.currentTimeMillis() - inCallVO.getStartTime()) / 1000;
                        // Without this guard, each repeated running update would start another
                        // one-second chain and the label would update several times per second.
                        if (!mHandler.hasMessages(MSG_COUNT_DOWN))
                            mHandler.sendEmptyMessage(MSG_COUNT_DOWN);
                        mTextState.setText(DateUtil.formatElapsedTime(mCallDuration));
                        // A non-null record id means recording was granted: the toggle is locked
                        // in the checked state, the label shows, and the dot starts blinking.
                        // Otherwise the toggle is enabled for the first time here.
                        if (mInCallVM.getSIsChatRoomRecordId().getValue() != null) {
                            mRecordCtv.setmCheckeEnable(false);
                            mRecordCtv.setChecked(true);
                            mRecordTv.setText(R.string.recording);
                            mRecordTv.setVisibility(View.VISIBLE);
                            if (!mHandler.hasMessages(MSG_RECORD))
                                mHandler.sendEmptyMessage(MSG_RECORD);
                        } else {
                            mRecordCtv.setmCheckeEnable(true);
                        }
                        if (!inCallVO.isIncomingCall()) {
                            initBannerAd();
                        }
                        break;
                    // Ended and error states both stop the timer and close the page, whichever
                    // side ended the call.
                    case InCallActivity.STATE_ENDED:
                    case InCallActivity.STATE_ERROR:
                        mTextState.setText(R.string.call_ended);
                        if (mHandler.hasMessages(MSG_COUNT_DOWN))
                            mHandler.removeMessages(MSG_COUNT_DOWN);
                        AppLogger.debug("ChatRoomInCallActivity, CALL_END mIsHangup: " + mIsHangup);
                        exit();
                        break;
                    case InCallActivity.STATE_PUSH_INCOMING:
                        // ccb_answer sets isAnswer on this same call info object and posts it;
                        // this branch then switches the panels to the in-call view.
                        if (inCallVO.isAnswer()) {
                            mTextState.setText(R.string.call_incoming_connect);
                            mPanelCallIncoming.setVisibility(View.GONE);
                            mPanelCallGoing.setVisibility(View.VISIBLE);
                            mPanelCallControl.setVisibility(View.VISIBLE);
                        }
                        break;
                    case CallState.ROOM_INCOMING:
                        // The name is refreshed from the latest call info because the room's
                        // display name can arrive with this update.
                        setName(mInCallVM.getCallInfo().getValue());
                        mPanelCallIncoming.setVisibility(View.VISIBLE);
                        mPanelCallGoing.setVisibility(View.GONE);
                        mPanelCallControl.setVisibility(View.GONE);
                        mTextState.setText(R.string.call_incoming);
                        if (inCallVO.isAnswer()) {
                            mTextState.setText(R.string.call_incoming_connect);
                            CallManager.getInstance().stopForegroundService();
                            answer();
                        }
                        break;
                    // Redials with recording on; getOptionData supplies the record id that
                    // callAuth stored.
                    case CallState.ROOM_RUNNING:
                        startOutgoingCall(true);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Whether the proximity sensor reports an object nearby
     *
     * @param event sensor event
     * @return true when near
     */
    private boolean isProximitySensorNearby(final SensorEvent event) {
        // Readings below the threshold count as near. Example: with a maximum range of 5 cm, a
        // reading of 3 is near and 5 is far.
        float threshold = 4.001f; // <= 4 cm is near
        float distanceInCm = event.values[0];
        float maxDistance = event.sensor.getMaximumRange();

        // Binary sensors report only 0 or their maximum range. Using the maximum as the threshold
        // makes 0 near and the maximum far; for a 1.0 cm sensor, 1.0 < 1.0 is false.
        if (maxDistance <= threshold) {
            // Case binary 0/1 and short sensors
            threshold = maxDistance;
        }

        return distanceInCm < threshold;
    }

    /**
     * Brings the in-call page to front through a pending intent
     *
     * @param context context
     */
    public static void pendInCallActivity(Context context) {
        // Does nothing except log when no call info exists, so this cannot open an empty page.
        InCallVM mInCallVM = App.instance().getAppViewModelProvider().get(InCallVM.class);
        if (mInCallVM.getCallInfo().getValue() != null) {
            AppLogger.error("pendInCallActivity, CallInfo: " + mInCallVM.getCallInfo().getValue());
            Intent intent = new Intent(context, ChatRoomInCallActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                // CLEAR_TOP brings an existing instance forward. If sending throws, the catch
                // starts the activity directly with only NEW_TASK.
                PendingIntent.getActivity(context, 0, intent, 0).send();
            } catch (Exception e) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else {
            AppLogger.error("ChatRoomInCallActivity, CallInfo is null return ");
        }

    }

    private void playTone(int tone) {
        if (!mDTMFToneEnabled) {
            return;
        }

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        // Silent and vibrate ringer modes suppress key tones, as does the DTMF setting checked
        // above.
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
                || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                AppLogger.warn("playTone: mToneGenerator == null, tone: " + tone);
                return;
            }
            // Each key tone lasts 150 ms. The lock keeps onPause from releasing the generator
            // while the tone starts.
            mToneGenerator.startTone(tone, 150);
        }
    }

    /**
     * Dims the screen and hides the content while something is near the sensor
     *
     * @param isNear whether something is near
     */
    private void proximityNearbyChanged(boolean isNear) {
        // Only the first child of the content view is hidden, so the window and its background
        // stay. setAttributes at the end is what applies the brightness change.
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        ViewGroup vg = (ViewGroup) window.getDecorView()
                .findViewById(android.R.id.content);
        View childMain = vg.getChildAt(0);
        if (isNear) {
            // Near: brightness drops to 0.1 and the content hides to block cheek touches. Far: the
            // override is removed and the system brightness returns.
            lp.screenBrightness = 0.1f;
            childMain.setVisibility(View.INVISIBLE);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.black));
        } else {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            childMain.setVisibility(View.VISIBLE);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.incall_background));
        }
        window.setAttributes(lp);
    }

    /**
     * A missing call info finishes the page directly, without the cleanup that exit() performs.
     */
    private void setName(InCallVO inCallVO) {
        if (inCallVO == null) {
            AppLogger.error("ChatRoomInCallActivity, incallvo is null, finish");
            finish();
            return;
        }

        // The minimize button stays hidden until the observer sees a running state.
        mCallingMinimize.setVisibility(View.GONE);

        mTextDisplayName.setText(R.string.conference);
        mTextDisplayName.setTextDirection(View.TEXT_DIRECTION_LTR);
        TextView textNum = findViewById(R.id.text_num);
        textNum.setTextDirection(View.TEXT_DIRECTION_LTR);

        String displayName = inCallVO.getDisPlayName();
        // The "from conference" line with the display name is shown only to the invited side.
        textNum.setText(String.format(getString(R.string.from_conference), displayName));

        if (inCallVO.isIncomingCall()) {
            textNum.setVisibility(View.VISIBLE);
        } else {
            textNum.setVisibility(View.GONE);
        }
    }

    private void setRoomUsersLayout(List<String> users) {
        // The row is drawn only for outgoing calls with a selected-user list. It is rebuilt from
        // scratch each time, so repeated calls do not stack duplicate items.
        if (mChatRoomUserLayout != null&& mInCallVM.getCallInfo().getValue()!=null && !mInCallVM.getCallInfo().getValue().isIncomingCall() && mInCallVM.getSelectChatRoomUsers().getValue() != null) {
            mChatRoomUserLayout.setVisibility(View.VISIBLE);
            mChatRoomUserLayout.removeAllViews();
            for (String userName : mInCallVM.getSelectChatRoomUsers().getValue()) {
                EaseUser easeUser = ChatManager.getInstance().getUser(userName);
                // Selected users that ChatManager cannot resolve get no avatar, but they still
                // count in the size check below.
                if (easeUser == null) {
                    continue;
                }
                View view = View.inflate(this, R.layout.chat_room_users_item, null);
                CircleTextImageView circleTextImageView = view.findViewById(R.id.text_avatar);
                ImageView stateImg = view.findViewById(R.id.state_img);
                EaseUserUtils.showUserAvatar(easeUser.getNickname(), R.color.em_black, R.color.white, circleTextImageView);
                // A selected user is marked connected only when the in-call list contains that
                // name; a null list marks everyone disconnected.
                if (users != null && users.contains(userName)) {
                    stateImg.setBackgroundResource(R.drawable.chat_room_user_connect);
                } else {
                    stateImg.setBackgroundResource(R.drawable.chat_room_user_disconnect);
                }
                mChatRoomUserLayout.addView(view);
            }
            int size = ((List<String>) mInCallVM.getSelectChatRoomUsers().getValue()).size();

            // The add button shows only for 1 to 4 selected users. Example: 4 selected shows it
            // and 5 hides it.
            if (size > 0 && size < 5) {
                mAddUserImg.setVisibility(View.VISIBLE);
            } else {
                mAddUserImg.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Starts the in-call page, or the foreground call service for an incoming call while the app is in background
     *
     * @param isIncomingCall whether the call is incoming
     */
    public static void startActivity(Context context, boolean isIncomingCall) {
        InCallVM inCallVM = App.instance().getAppViewModelProvider().get(InCallVM.class);
        String appStatus = "ChatRoomInCallActivity, isAppInForeground: " + App.isAppInForeground();
        AppLogger.debug(appStatus);
        // On Android O and later, an incoming call while the app is in the background goes to the
        // foreground InCallService instead of opening an activity, after the pre-call popup
        // service is stopped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isIncomingCall && !App.isAppInForeground()) {
            //Stop pop up service
            CallManager.getInstance().stopPreCallService();
            // Open Foreground Front Desk Service
            Intent intent = new Intent(context, InCallService.class);
            intent.putExtra("type", 0);
            context.startForegroundService(intent);
        } else {
            // postValue can be called from any thread; the flag is cleared later on the main
            // thread.
            inCallVM.getMSwitchPstnCall().postValue(false);
            Intent intent = new Intent();
            intent.setClass(context, ChatRoomInCallActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void startInCallActivity(Context context) {
        InCallVM mInCallVM = App.instance().getAppViewModelProvider().get(InCallVM.class);
        // Reopens the page for the call already stored, for example from the floating window; with
        // no call info it only logs.
        if (mInCallVM.getCallInfo().getValue() != null) {
            AppLogger.debug("ChatRoomInCallActivity, CallInfo: " + mInCallVM.getCallInfo().getValue());
            Intent intent = new Intent(context, ChatRoomInCallActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            AppLogger.error("ChatRoomInCallActivity, CallInfo is null return ");
        }
    }

    private void startOutgoingCall(boolean isRecord) {
        AppLogger.debug("startOutgoingCall record: " + isRecord);
        // Shared by the first dial, answering an invited room and the recording redial. The call
        // info must be non-null, because its number is read directly.
        InCallVO inCallVO = mInCallVM.getCallInfo().getValue();
        String accountId = AppConfig.getInstance().getAccountId();
        mFYRtcEngine.dialPstn(inCallVO.getNumber(), accountId, DatabaseManager.getInstance(this).getCurrentUserPhone(), getOptionData(isRecord), true);

    }

    /**
     * Answering a conference joins by dialing out from this device, so it uses the same dial path
     * as an outgoing call, without recording.
     */
    public void answer() {
        mPanelCallIncoming.setVisibility(View.GONE);
        mPanelCallGoing.setVisibility(View.VISIBLE);
        mPanelCallControl.setVisibility(View.VISIBLE);
        mTextState.setText(R.string.call_incoming_connect);
        startOutgoingCall(false);
    }

    @Override
    public void onCheckedChanged(CheckedTextView ctv, boolean isChecked) {
        switch (ctv.getId()) {
            case R.id.ctv_mute:
                // The engine is muted first and the choice is stored in InCallVM, so a reopened
                // page restores the toggle.
                mFYRtcEngine.muteLocalAudio(isChecked);
                mInCallVM.getSIsMute().setValue(isChecked);
                break;
            case R.id.ctv_speaker:
                if (isChecked) {
                    AudioUtils.changeToSpeaker();
                } else {
                    AudioUtils.changeToReceiver();
                }
                mInCallVM.getSIsSpeaker().setValue(isChecked);
                break;
            case R.id.ctv_record:
                AppLogger.debug("record isChecked: " + isChecked);
                // Recording starts only when no record id exists and the toggle becomes checked.
                // The toggle is disabled until callAuth answers, which blocks double requests.
                if (mInCallVM.getSIsChatRoomRecordId().getValue() == null && isChecked) {
                    mRecordTv.setText(R.string.record_wait);
                    mRecordTv.setVisibility(View.VISIBLE);
                    mRecordView.setVisibility(View.VISIBLE);
                    ctv.setmCheckeEnable(false);
                    callAuth();
                }
                break;
            default:
                break;
        }
    }

    //OnClickListener
    @Override
    public void onClick(View v) {
        int id = v.getId();
        InCallVO inCallVO = mInCallVM.getCallInfo().getValue();
        switch (id) {
            case R.id.calling_minimize_rv:
                // When the floating window cannot be shown, the tap does nothing. When it can, the
                // chat room page closes and this page finishes after 100 ms.
                if (CallFloatUtil.getInstance().showFloat(this, true)) {
                    AppLifecycleManager.getInstance().finishActivitiesOfClass(ChatRoomActivity.class);
                    TkMobUtils.runDelayed(this::finish, 100);
                }
                break;
            case R.id.add_user:
                // The flag is posted before the floating window opens. ChatRoomActivity is then
                // started fresh; it is finished first so that only one instance remains.
                mInCallVM.getSIsAddChatRoomUser().postValue(true);
                if (CallFloatUtil.getInstance().showFloat(this, true)) {
                    AppLifecycleManager.getInstance().finishActivitiesOfClass(ChatRoomActivity.class);
                    startActivity(new Intent(mContext, ChatRoomActivity.class));
                    TkMobUtils.runDelayed(this::finish, 100);
                }
                break;

            case R.id.ccb_hangup:
                AppLogger.debug("ChatRoomInCallActivity, ccb_hangup");
                // A user who placed the call is asked whether to destroy the group or leave.
                // Invited users, and a page without call info, end the call directly.
                if (mInCallVM.getCallInfo().getValue() != null && !mInCallVM.getCallInfo().getValue().isIncomingCall()) {
                    if (mBottomSheetDialog == null) {
                        mBottomSheetDialog = new BottomSheetDialog(this);
                        View rootView = View.inflate(this, R.layout.dialog_chat_room_end_layout, null);
                        mBottomSheetDialog.setContentView(rootView);
                        TextView destroyTv = rootView.findViewById(R.id.destroy_tv);
                        TextView leaveTv = rootView.findViewById(R.id.leave_tv);
                        destroyTv.setOnClickListener(this);
                        leaveTv.setOnClickListener(this);
                    }

                    // Show errors are only logged, so a failed dialog does not crash the in-call
                    // page.
                    if (!mBottomSheetDialog.isShowing()) {
                        try {
                            mBottomSheetDialog.show();
                        } catch (Exception e) {
                            AppLogger.error("ChatRoomInCallActivity, e: " + e);

                        }
                    }
                } else {
                    end(inCallVO);
                }
                break;

            // If a call is received.
            case R.id.ccb_answer:
                // Clears the push state and stops ringing before answering. A push invite is
                // answered by setting isAnswer and posting the call info, and the observer updates
                // the panels. Other states call answer() at once.
                CallManager.getInstance().clearPushCallState();
                RingingUtils.getInstance().stopRinging();
                if (inCallVO != null && inCallVO.getCallState() == InCallActivity.STATE_PUSH_INCOMING) {
                    inCallVO.setAnswer(true);
                    mInCallVM.getCallInfo().postValue(inCallVO);
                } else {
                    answer();
                }
                break;

            // The order mirrors end(): mark hung up, clear the PSTN flag, end the engine call and
            // close, with the call state reset last.
            case R.id.ccb_reject:
                CallManager.getInstance().clearPushCallState();
                if (inCallVO != null) {
                    inCallVO.setHangUp(true);
                    mInCallVM.getCallInfo().setValue(inCallVO);
                }
                mInCallVM.getMSwitchPstnCall().setValue(false);
                mFYRtcEngine.endCall();

                mTextState.setText(R.string.call_ended);
                exit();
                CallManager.getInstance().resetCallState();
                break;

            case R.id.destroy_tv:
                // Without a cached group, every group is fetched and each one whose chat room
                // number matches the call number is destroyed. The call ends after the fetch, even
                // when it fails.
                if (mInCallVM.getChatRoomGroup().getValue() == null) {
                    showProgress();
                    GroupFetcher groupFetcher = new GroupFetcher();
                    groupFetcher.getAllGroups(new ResultCallBack<List<EMGroup>>() {
                        @Override
                        public void onSuccess(List<EMGroup> emGroups) {
                            ChatRoomInCallActivity.this.dismissProgress();
                            for (EMGroup group : emGroups) {
                                String chatRoomNum = EaseUserUtils.getGroupChatRoomNumber(group);
                                if (TextUtils.equals(chatRoomNum, inCallVO.getNumber())) {
                                    AppLogger.debug("destroyGroup GroupName: " + chatRoomNum);
                                    destroyGroup(group.getGroupId());
                                }
                            }
                            end(inCallVO);
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            AppLogger.warn("getAllGroups errorMsg: " + errorMsg);
                            AppLogger.warn("getAllGroups error: " + errorCode);
                            dismissProgress();
                            end(inCallVO);
                        }
                    });
                } else {
                    // With a cached group, it is destroyed at once and the call ends without
                    // waiting for the asynchronous result.
                    destroyGroup(mInCallVM.getChatRoomGroup().getValue().getGroupId());
                    end(inCallVO);
                }
                break;

            case R.id.leave_tv:
                end(inCallVO);
                break;

            default:
                break;
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.info("ChatRoomInCallActivity onCreate");
        // Show above the lock screen, turn the screen on and keep it on, dismiss the keyguard and ignore cheek presses
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        // Clears pending message notifications when the call screen opens.
        MessageNotifier.cancelAllNotifications(this);
        // Refresh the floating window state
        CallFloatUtil.getInstance().refreshCallState();
        setContentView(R.layout.activity_chat_room_incall);
        // Close any open call end page
        AppLifecycleManager.getInstance().finishActivitiesOfClass(CallEndActivity.class);
        // Ends the service-side call session once this page is on screen.
        InCallService.stopCallSession();
        initView();
        mContext = this;
        // The handler and the engine must exist before initViewMode, which may call exit() (it
        // reads mHandler) or dial through mFYRtcEngine.
        mHandler = new CallUiHandler(this);
        mFYRtcEngine = CallManager.getInstance().createRtcEngine(this);
        mProximitySM = (SensorManager) getSystemService(SENSOR_SERVICE);
        initViewMode();
        // Devices without a proximity sensor skip registration, and mProximityRegistered stays
        // false so onDestroy skips unregistering.
        Sensor Psensor = mProximitySM.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (Psensor != null) {
            mProximitySM.registerListener(mProximitySensorListener, Psensor, SensorManager.SENSOR_DELAY_UI);
            mProximityRegistered = true;
            AppLogger.info("Register Proximity sensor.");
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLogger.debug("=====================> ChatRoomInCallActivity onDestroy");
        // A failure in any cleanup step is logged, not thrown; any steps after it in this block
        // are skipped.
        try {
            RingingUtils.getInstance().stopRinging();
            if (mProximityRegistered) {
                mProximitySM.unregisterListener(mProximitySensorListener);
                AppLogger.info("Unregister Proximity sensor.");
            }
            InCallBannerAd.getInstance().destroy();
        } catch (Exception e) {
            AppLogger.error(e.getMessage());

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The tone generator holds an audio resource, so it is released whenever the page leaves
        // the foreground and rebuilt in onResume.
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator != null) {
                mToneGenerator.release();
                mToneGenerator = null;
            }
        }
        AppLogger.debug("=====================> ChatRoomInCallActivity onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the setting is missing, the default of 1 treats DTMF tones as enabled.
        mDTMFToneEnabled = Settings.System.getInt(getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                try {
                    // Plays on the DTMF stream at volume 80 on ToneGenerator's 0–100 scale. A
                    // creation failure leaves the generator null, so playTone only logs.
                    mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
                } catch (Exception e) {
                    AppLogger.warn("Exception caught while creating local tone generator: " + e);
                    mToneGenerator = null;
                }
            }
        }
        AppLogger.debug("=====================> ChatRoomInCallActivity onResume");
    }

    @Override
    public boolean isDisplayHomeAsUpEnabled() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while in a call
    }

    /**
     * Built in onCreate on the main thread, so its messages run there. It keeps only a weak
     * reference to the activity, so queued messages do not keep a destroyed page alive.
     */
    private static class CallUiHandler extends Handler {

        private WeakReference<ChatRoomInCallActivity> activityRef;

        CallUiHandler(ChatRoomInCallActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }


        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity has been collected are dropped.
            if (activityRef == null) {
                return;
            }
            ChatRoomInCallActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_COUNT_DOWN:
                    // Once the call info is gone, the tick is not rescheduled, so the timer chain
                    // stops by itself.
                    InCallVO vo = activity.mInCallVM.getCallInfo().getValue();
                    if (vo != null) {
                        activity.mCallDuration = (System.currentTimeMillis() - vo.getStartTime()) / 1000;
                        activity.mTextState.setText(DateUtil.formatElapsedTime(activity.mCallDuration));
                        // Removing pending ticks before re-posting keeps exactly one chain, even
                        // if the running-state branch also posted a tick.
                        if (hasMessages(MSG_COUNT_DOWN)) {
                            removeMessages(MSG_COUNT_DOWN);
                        }
                        sendEmptyMessageDelayed(MSG_COUNT_DOWN, 1000);
                    }
                    break;
                case MSG_RECORD:
                    if (activity.mRecordView != null) {
                        // Alternates the dot between visible and invisible each second; only
                        // exit() stops the chain.
                        int v = activity.mRecordView.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE;
                        activity.mRecordView.setVisibility(v);
                        sendEmptyMessageDelayed(MSG_RECORD, 1000);
                    }
                    break;
            }
        }
    }

    private SensorManager mProximitySM;
    private boolean mProximityRegistered;
    private final SensorEventListener mProximitySensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(final SensorEvent event) {
            // Events with a zero timestamp are ignored and leave the screen as it is.
            if (event.timestamp == 0) {
                return;
            }

            proximityNearbyChanged(isProximitySensorNearby(event));
        }

        @Override
        public void onAccuracyChanged(final Sensor sensor, final int accuracy) { }
    };

    /**
     * Stores the conference call information and opens the in-call page
     *
     * @param number         conference number
     * @param isIncomingCall whether the call is incoming
     */
    public static void startInCallActivity(Context context, String groupOwner, String number, String displayName, int callState, boolean isIncomingCall) {
        // Stores a new call and opens the page. A new outgoing call is refused while call info
        // exists, and so is an empty number; an incoming call always replaces the stored info.
        InCallVM inCallVM = App.instance().getAppViewModelProvider().get(InCallVM.class);

        if (inCallVM.getCallInfo().getValue() != null && !isIncomingCall) {
            AppLogger.error("ChatRoomInCallActivity, CallInfo:  " + inCallVM.getCallInfo().getValue());
            ToastUtils.showResId(R.string.incall_not_start_call);
            return;
        }

        if (TextUtils.isEmpty(number) && !isIncomingCall) {
            ToastUtils.showResId(R.string.number_empty);
            return;
        }

        InCallVO inCallVO = new InCallVO(groupOwner, displayName, number, true, false, isIncomingCall, false, "", true, 0L, callState, null);
        // setValue needs the main thread. The call info is published before the page or service
        // starts so that initViewMode finds it.
        inCallVM.getCallInfo().setValue(inCallVO);
        AppLogger.debug("ChatRoomInCallActivity, startInCallActivity inCallVO:  " + inCallVO);
        startActivity(context, isIncomingCall);

    }
}
