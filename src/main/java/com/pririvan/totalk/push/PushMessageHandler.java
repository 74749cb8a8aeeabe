/*
 * Turns raw push payloads into app state on the main thread. handleMessage receives either a push
 * body or a request to start the in-call foreground service. For a push body it may first start an
 * IM login. processPushMessage then parses the JSON envelope, acknowledges the push id to the
 * server and routes by type to handlers for incoming calls, missed calls, SMS and system messages.
 * The message handlers skip ids already stored, insert into MessageStore, notify only when
 * shouldShowNotification allows, and broadcast a change. The call handler records the caller in
 * the user table and, if the push is recent enough, passes the call to CallManager.
 */
package com.pririvan.totalk.push;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.pririvan.totalk.AdApplication;
import com.pririvan.totalk.App;
import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.R;
import com.pririvan.totalk.business.MessageNotifier;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.ChatManager;
import com.pririvan.totalk.chat.LoginVM;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.db.dao.UserDao;
import com.pririvan.totalk.chat.common.db.entity.UserEntity;
import com.pririvan.totalk.chat.common.livedatas.LiveDataBus;
import com.pririvan.totalk.database.ContactsDao;
import com.pririvan.totalk.database.MessageStore;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.service.InCallService;
import com.pririvan.totalk.ui.dial.InCallActivity;
import com.pririvan.totalk.ui.dial.viewmode.InCallVM;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.ui.message.ComposeActivity;
import com.pririvan.totalk.ui.message.MissedCallActivity;
import com.pririvan.totalk.ui.message.SystemMsgActivity;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.CallManager;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.vo.MessageInfoVO;
import com.pririvan.totalk.vo.PushMsgMissedCallVO;
import com.pririvan.totalk.vo.PushMsgSmsVO;
import com.pririvan.totalk.vo.PushSystemMsgVO;
import com.hjq.permissions.XXPermissions;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.EaseIM;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.model.EaseEvent;

import java.util.Locale;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Senders set what to one of the two codes below. For a push message, obj holds the JSON envelope
 * string.
 */
public class PushMessageHandler extends Handler {

    /**
     * obj is cast to String in handleMessage, so a push message carrying any other object type
     * throws ClassCastException there.
     */
    static final int WHAT_PUSH_MESSAGE = 1;
    static final int WHAT_START_FOREGROUND_SERVICE = 2;


    /**
     * Matched against the envelope's "type" field in processPushMessage. SYSTEM_MSG_PUSH and
     * DCT_ASSISTANT_PUSH share one handler, and the two call types share another.
     */
    public static final String PEER_CALL_PUSH = "peer_call_push";
    private static final String PSTN_CALL_PUSH = "pstn_call_push";
    public static final String MISSED_CALL_PUSH = "missed_call_push";
    public static final String GOIP_SMS_PUSH = "goip_sms_push";
    public static final String SYSTEM_MSG_PUSH = "system_msg_push";
    public static final String DCT_ASSISTANT_PUSH = "dct_assistant_push";

    PushMessageHandler(Context context) {
        // 使用主线程Looper，消息在主线程处理
        super(context.getMainLooper());
    }

    /**
     * 1、在后台时弹出
     * 2、在前台时，当前页面不是主页、通话、系统消息、未接来电或会话界面时弹出
     */
    private boolean shouldShowNotification() {
        // 应用不在前台则弹出通知
        if (!App.isAppInForeground()) {
            return true;
        }

        // Each check reads the top activity again. A null top activity fails every instanceof
        // test, so the method then returns true.
        if (AppLifecycleManager.getInstance().getTopActivity() instanceof MainActivity) {
            return false;
        }

        if(AppLifecycleManager.getInstance().getTopActivity() instanceof InCallActivity) {
            return false;
        }

        if(AppLifecycleManager.getInstance().getTopActivity() instanceof SystemMsgActivity) {
            return false;
        }

        if(AppLifecycleManager.getInstance().getTopActivity() instanceof MissedCallActivity) {
            return false;
        }

        if(AppLifecycleManager.getInstance().getTopActivity() instanceof ComposeActivity) {
            return false;
        }

        return true;
    }

    /**
     * ack push
     */
    private void ackPush(Context context, String id, String type) {
        // A TreeMap gives the parameters a fixed key order, with id before type.
        TreeMap<String, String> requestBody = new TreeMap<>();
        requestBody.put("id", id);
        requestBody.put("type", type);
        // The callback overrides nothing, so this method does not act on the acknowledgement's
        // response.
        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getMsgAckUrl())
                .setSecurityParams(requestBody)
                .enqueue(new ResultCallback() {});
    }


    /**
     * needCallPrepare says whether the push is recent enough to ring. isPstn switches on parsing
     * of the combined from/to caller string.
     */
    private void handleCallPush(JSONObject data, boolean needCallPrepare, boolean isPstn) {
        // Without a signed-in account id nothing is stored and no call starts.
        if (TextUtils.isEmpty(AppConfig.getInstance().getAccountId())) {
            AppLog.warn("prepareReceiveCall, userId is empty, return");
            return;
        }
        try {
            // getString throws JSONException if any of these three keys is missing; the catch at
            // the end then drops the whole push.
            String caller = data.getString("caller");
            String callerUserId = data.getString("callerUserId");

            String isAnonymous = data.getString("isAnonymous");

            String toPhone = null;
            // PSTN caller strings are split on "to". For example, "from123to456" gives caller
            // "123" and toPhone "+456". Only the first two pieces are used, and every "from" is
            // removed from the first piece.
            if (isPstn) {
                if (caller.contains("to")) {
                    String[] numbers = caller.split("to");
                    caller = numbers[0].replaceAll("from", "");
                    toPhone = numbers[1];
                    if (!toPhone.startsWith("+")) {
                        toPhone = "+" + toPhone;
                    }
                }
            }

            // Only ids starting with "TK" are cached, keyed by the lowercased id. An existing row
            // gets its display number replaced; otherwise a new row is inserted. The conversation
            // list is refreshed either way.
            final UserDao userDao = DatabaseManager.getInstance(App.instance()).getUserDao();
                if(!TextUtils.isEmpty(callerUserId)){
                    if (callerUserId.startsWith("TK")) {
                        if(userDao != null) {
                            String username = callerUserId.toLowerCase(Locale.ROOT);
                            EaseUser easeUser = userDao.getUser(username);
                            if (easeUser != null) {
                                userDao.updateDisplayNumber(caller, username);
                                AppLog.debug("processCallPushMessage, insert updateDisplayNumber:" + easeUser);
                            } else {
                                final UserEntity user = new UserEntity();
                                user.setUsername(username);
                                user.setDisplayPhone(caller);

                                userDao.insertUser(user);
                                AppLog.debug("processCallPushMessage, insert easeUser:" + user);
                            }
                            //刷新列表
                            ChatManager.getInstance().refreshConversations();
                        }
                    }
                }

            // Stale pushes stop here, after the user row was updated, so no call UI is started.
            if(!needCallPrepare) {
                AppLog.warn("processCallPushMessage, not needCallPrepare, return");
                return;
            }

            // The PSTN flag is set on the app-scoped InCallVM before any of the returns below.
            InCallVM inCallVM = App.instance().getAppViewModelProvider().get(InCallVM.class);
            inCallVM.getSIsPstnInComing().setValue(isPstn);

            // hasContact becomes true when the lowercased id has a local name, or when its stored
            // user has a non-empty nickname. With no callerUserId it stays false and emUsername
            // stays empty.
            boolean hasContact = false;
            String emUsername = "";
            if (!TextUtils.isEmpty(callerUserId)) {
                emUsername = callerUserId.toLowerCase(Locale.ROOT);
                if (TextUtils.isEmpty(DatabaseManager.getInstance(App.instance()).getLocalName(emUsername))) {
                    UserDao dao = DatabaseManager.getInstance(App.instance()).getUserDao();
                    if (dao != null) {
                        EaseUser user = dao.getUser(emUsername);
                        if (user != null && !TextUtils.isEmpty(user.getNickname())) {
                            hasContact = true;
                        }
                    }
                } else {
                    hasContact = true;
                }
            }

            // The caller's user id is shown when present; otherwise the caller number, already
            // stripped for PSTN.
            String displayNumber = TextUtils.isEmpty(callerUserId) ? caller : callerUserId;

            boolean hasPermissions = XXPermissions.isGranted(App.instance(), Manifest.permission.RECORD_AUDIO);
            // The call is refused when microphone permission is missing or CallInfo already holds
            // a value. In the foreground a refused call is still recorded as missed: as an IM
            // message for a known contact, or otherwise as a local call log plus the new-missed
            // flag.
            if (!hasPermissions || inCallVM.getCallInfo().getValue() != null) {
                AppLog.warn("processCallPushMessage, not RECORD_AUDIO hasPermissions, hasPermission: " + hasPermissions);
                AppLog.warn("processCallPushMessage, CallInfo not null, return");

                if (!hasPermissions) {
                    ToastUtils.showResId(R.string.required_permissions_mic);
                    CallManager.getInstance().resetCallState();
                }

                if (App.isAppInForeground()) {
                    if (hasContact) {
                        CallManager.getInstance().sendCallMessage(true, App.instance().getString(R.string.missed_call), emUsername, true);
                    } else {
                        AppConfig.getInstance().setNewMissCall(true);
                        MessageStore.getInstance(App.instance()).insertCallLog(caller, toPhone, 3, 0L);
                        App.sendCallLogChangeBroadcast();
                    }
                }
                return;
            }

            // Only the exact string "Y" marks the caller as anonymous.
            if(TextUtils.equals(isAnonymous, "Y")) {
                CallManager.getInstance().setAnonymousCaller(callerUserId);
            }
            // A new call is started only when no CallInfo is set. pushIncomingCall then receives
            // the caller, target number and contact details.
            if(inCallVM.getCallInfo().getValue() == null) {
                AppLog.debug("processCallPushMessage local vo is null, start new call");
                CallManager.getInstance().handleIncomingCall(displayNumber, false);
            }
            CallManager.getInstance().pushIncomingCall(displayNumber, caller, toPhone, hasContact, emUsername);
        } catch (JSONException e) {
            AppLog.error("processCallPushMessage error", e);
        }
    }

    /**
     * 处理未接来电消息
     */
    private void handleMissedCallPush(String data) {
        // The data object is re-serialized text, parsed here into the missed-call value object.
        PushMsgMissedCallVO missedCallVO = JSON.parseObject(data, PushMsgMissedCallVO.class);
        AppLog.debug("processMissedCallPushMessage, parse smsVO=" + missedCallVO);

        // Without an id the push cannot be deduplicated, so it is skipped.
        if (TextUtils.isEmpty(missedCallVO.getId())) {
            AppLog.warn("Get id from msg is empty, ignore.");
            return;
        }

        App app = App.instance();

        // The push id serves as the stored origin id. A repeated push with the same id is ignored.
        boolean exist = MessageStore.getInstance(app)
                .hasSmsByOriginId(missedCallVO.getId());

        if (exist) {
            AppLog.info("OriginId=" + missedCallVO.getId() + ", already exist, ignore.");
        } else {
            AppLog.debug("OriginId=" + missedCallVO.getId() + " not exist, add it.");
            boolean result = MessageStore.getInstance(app).insertMissedCall(
                    missedCallVO.getCaller(), missedCallVO.getTime(),
                    missedCallVO.getId());

            AppLog.debug("insert missed call message result:" + result);

            // The change broadcast follows every successful insert, even when the notification is
            // suppressed.
            if (result) {
                if (shouldShowNotification()) {

                    // The thread id is looked up after the insert so the notification carries the
                    // thread of the new row.
                    int threadId = MessageStore.getInstance(app)
                            .getThreadIdByOriginId(2,
                                    missedCallVO.getId());
                    MessageNotifier.showMissedCallNotification(app,
                            missedCallVO.getCaller(),
                            threadId);
                }

                App.sendMsgChangeBroadcast();
            }
        }
    }

    /**
     * 处理短信消息
     */
    private void handleSmsPush(String data) {
        PushMsgSmsVO smsVO = JSON.parseObject(data, PushMsgSmsVO.class);
        AppLog.debug("getSmsPushMessage, parse smsVO=" + smsVO);

        // An empty id cannot be deduplicated, so the SMS is skipped.
        if (TextUtils.isEmpty(smsVO.getId())) {
            AppLog.warn("Get id from msg is empty, ignore.");
            return;
        }

        App app = App.instance();

        // Deduplication uses the inbox table, keyed by the push id as origin id.
        boolean exist = MessageStore.getInstance(app)
                .hasInboxMsgByOriginId(smsVO.getId());

        if (exist) {
            AppLog.info("OriginId=" + smsVO.getId() + ", already exist, ignore.");
        } else {
            AppLog.debug("OriginId=" + smsVO.getId() + " not exist, add it.");
            boolean result = MessageStore.getInstance(app).insertInboxMsg(
                    smsVO.getFrom(), smsVO.getContent(), smsVO.getTime(),
                    smsVO.getId());

            AppLog.debug("insert sms message result:" + result);

            if (result) {
                // The sender's contact display name is resolved for the notification title.
                String name = ContactsDao.getInstance(app).getDisplayName(smsVO.getFrom());

                if (shouldShowNotification()) {
                    int threadId = MessageStore.getInstance(app)
                            .getThreadIdByOriginId(0,
                                    smsVO.getId());

                    MessageNotifier.showMessageNotification(app, smsVO.getFrom(),
                            name, threadId, smsVO.getContent());
                }

                // The broadcast is sent for each successful insert, whether or not a notification
                // was shown.
                App.sendMsgChangeBroadcast();
            }
        }
    }

    /**
     * Expects an envelope like {"type": ..., "data": {"id": ..., "time": ..., ...}}.
     */
    private void processPushMessage(String content) {
        // While the account is unavailable, pushes are dropped without an acknowledgement.
        if (!AppConfig.getInstance().isAccountAvailable()) {
            AppLog.warn("Can not process push msg, because account is unavailable");
            return;
        }

        if (TextUtils.isEmpty(content)) {
            AppLog.warn("Get push message content is empty.");
            return;
        }

        try {
            App app = App.instance();

            JSONObject bodyObj = new JSONObject(content);

            AppLog.debug("Get push message content: " + content);

            // A missing type, data, id or time key throws, and the catch below drops the push.
            String type = bodyObj.getString("type");
            JSONObject dataObj = bodyObj.getJSONObject("data");
            String id = dataObj.getString("id");
            if (TextUtils.isEmpty(id)) {
                AppLog.warn("push id is null");
                return;
            }
            // The acknowledgement goes out as soon as the id is known, for every type, including
            // unknown ones. A push whose "time" is missing is therefore acknowledged but not
            // handled.
            ackPush(app, id, type);
            long pushTime = dataObj.getLong("time");
            // Call pushes ring only while fresh: 25 s for peer calls, 45 s for PSTN calls. A push
            // 40,000 ms old gives 40000 <= 45000, so a PSTN call rings. A peer call of the same
            // age only updates the caller's user row. The age is measured with the device clock
            // against the server's time value.
            switch (type) {
                case PEER_CALL_PUSH:
                case PSTN_CALL_PUSH: {
                    final long now = System.currentTimeMillis();
                    boolean needCallPrepare;
                    if (TextUtils.equals(type, PEER_CALL_PUSH)) {
                        needCallPrepare = now - pushTime <= 25 * 1000;// PEER_CALL_PUSH
                    } else {
                        needCallPrepare = now - pushTime <= 45 * 1000; // PSTN_CALL_PUSH
                    }
                    handleCallPush(dataObj, needCallPrepare, TextUtils.equals(PSTN_CALL_PUSH, type));
                    break;
                }
                case SYSTEM_MSG_PUSH:
                case DCT_ASSISTANT_PUSH: {
                    // The handlers receive the data object re-serialized as a string.
                    handleSystemMsgPush(dataObj.toString());
                    break;
                }
                case MISSED_CALL_PUSH: {
                    handleMissedCallPush(dataObj.toString());
                    break;
                }
                case GOIP_SMS_PUSH: {
                    handleSmsPush(dataObj.toString());
                    break;
                }
                default: {
                    AppLog.error("Unknown push type: " + type);
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception from parsing or from a handler ends up here and is only logged.
            AppLog.error("process push message error", e);
        }
    }

    private void handleSystemMsgPush(String data) {
        // Deduplication for these messages uses the draft table, keyed by the push id.
        PushSystemMsgVO systemMsgVO = JSON.parseObject(data, PushSystemMsgVO.class);
        AppLog.debug("PushSystemMsgVO  parse =" + systemMsgVO);

        if (TextUtils.isEmpty(systemMsgVO.getId())) {
            AppLog.warn("Get id from dct assistant is empty, ignore.");
            return;
        }

        Context context = App.instance();
        boolean exist = MessageStore.getInstance(context).hasDraftMsgByOriginId(systemMsgVO.getId());
        if (exist) {
            AppLog.info("OriginId=" + systemMsgVO.getId() + ", already exist, ignore.");
        } else {
            AppLog.debug("OriginId=" + systemMsgVO.getId() + " not exist, add it.");

            // Chinese content is used when the app reports a Chinese locale; otherwise the default
            // content. An empty chosen body drops the message, with nothing stored.
            String body = systemMsgVO.getContentZh();
            if (!AppUtils.isChinese()) {
                body = systemMsgVO.getContent();
            }
            if (TextUtils.isEmpty(body)) {
                AppLog.debug("PushSystemMsgVO  content is empty, ignore");
                return;
            }

            // dhn_team bodies with this prefix go to AppUtils.decodePushMsg and are not stored,
            // saved to IM or notified.
            if(TextUtils.equals(systemMsgVO.getFrom(), "totalk.address.dhn_team") && body.startsWith("encode:")) {
                AppLog.warn("DHN_TEAM_ADDRESS content start encode");
                AppUtils.decodePushMsg(body);
                return;
            }

            // The thread id is looked up even if this insert failed.
            boolean result = MessageStore.getInstance(context).insertDraftMsg(systemMsgVO.getFrom(), body, systemMsgVO.getTime(), systemMsgVO.getId());

            int threadId = MessageStore.getInstance(context)
                    .getThreadIdByOriginId(3,
                            systemMsgVO.getId());


            String title = "";
            String from = "";
            // A null sender makes this String switch throw NullPointerException, which
            // processPushMessage catches. Any other sender keeps an empty title and from.
            switch (systemMsgVO.getFrom()) {
                case "totalk.address.totalk_team":
                    title = context.getString(R.string.totalk_team);
                    from = "totalk_team_system_message_id";
                    break;
                case "totalk.address.dct_assistant":
                    title = context.getString(R.string.dct_assistant);
                    from = "dct_assistant_system_message_id";
                    break;
                case "totalk.address.dhn_team":
                    title = context.getString(R.string.dhn_team);
                    from = "dhn_team_system_message_id";
                    break;
            }

            // The IM copy carries this object as JSON text, with the thread id stored as a string
            // in ext.
            final MessageInfoVO messageInfoVO = new MessageInfoVO();
            messageInfoVO.setBody(body);
            messageInfoVO.setTitle(title);
            messageInfoVO.setExt(threadId + "");


            AppLog.debug("system push adVO: " + messageInfoVO);

            // When the username is non-empty, the message is saved locally as a received system
            // message from the fixed sender id to the current account. An auto-accept event is
            // then posted on the "message_change" LiveData bus.
            String username = AppConfig.getInstance().getAccountId().toLowerCase(Locale.ROOT);
            if (!TextUtils.isEmpty(username)) {
                final EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
                EMTextMessageBody textMessageBody = new EMTextMessageBody(JSON.toJSONString(messageInfoVO));
                message.addBody(textMessageBody);

                // A fresh random message id is made each time. Repeats are prevented only by the
                // draft-table check above.
                message.setMsgId(UUID.randomUUID().toString());
                message.setStatus(EMMessage.Status.SUCCESS);
                message.setAttribute("message_show_title_and_body", true);
                message.setAttribute("message_is_SYSTEM", true);
                message.setTo(username);
                message.setFrom(from);

                EMClient.getInstance().chatManager().saveMessage(message);

                EaseEvent baseEvent = EaseEvent.create("message_auto_accept", EaseEvent.TYPE.MESSAGE);
                LiveDataBus.getInstance().getLiveData("message_change").postValue(baseEvent);

            }

            // The notification needs both a successful insert and shouldShowNotification. The IM
            // copy above is saved regardless of the insert result. Newlines are removed from the
            // notification text.
            if (result && shouldShowNotification()) {
                MessageNotifier.showSystemMsgNotification(context, systemMsgVO.getFrom(),
                        title, threadId, body.replaceAll("\n", ""));
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        AdApplication adApplication = App.instance();
        // On each message, an app-open ad is loaded first whenever none is available.
        if (null != adApplication && !adApplication.admobAppOpenAdManager.isAdAvailable()) {
            AppLog.debug("PushMessageHandler, appOpen is not available , loadAd");
            adApplication.admobAppOpenAdManager.loadAd(App.instance());
        } else {
            AppLog.debug("PushMessageHandler, appOpen is  available!");
        }
        switch (msg.what) {
            case WHAT_PUSH_MESSAGE: {
                // Login is only started here, for a signed-in account (a push can still arrive
                // after log-out); processing does not wait for its result.
                if (!EMClient.getInstance().isConnected() && AppConfig.getInstance().isAccountAvailable()) {
                    AppLog.debug("IM--> Push Message im is not Connected, start login");
                    App.instance().getAppViewModelProvider()
                            .get(LoginVM.class)
                            .loginEm(AppConfig.getInstance().getAccountId().toLowerCase(Locale.ROOT));
                }

                // Processing starts at once and does not wait for the login started above.
                processPushMessage((String) msg.obj);
                break;
            }
            case WHAT_START_FOREGROUND_SERVICE:{
                // From API 26, the pre-call service is stopped and InCallService is started as a
                // foreground service. Older versions show only a generic new-message notification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CallManager.getInstance().stopPreCallService();

                    final Intent serviceIntent = new Intent(adApplication, InCallService.class);
                    serviceIntent.putExtra("type", 3);

                    App.instance().startForegroundService(serviceIntent);
                } else {
                    EaseIM.getInstance().getNotifier().notify(App.instance().getString(R.string.new_msg_coming));
                }
                break;
            }
            default: {
                // Unknown what codes are only logged.
                AppLog.warn("PushMessageHandler, get unknown msg what: " + msg.what);
                break;
            }
        }
    }

}
