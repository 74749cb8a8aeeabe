/*
 * Chooses one push channel (Xiaomi, Huawei or Google), registers with it, and tells the backend
 * which device token belongs to the logged-in account. choosePushType sends the supported types to
 * two domains. The first response carrying a non-empty type fixes pushType and the API domain,
 * then starts registration. Tokens come back later through the receivers or the Firebase callback
 * into bindPushInfo. unbindPushInfo reverses the binding and unregisters. Incoming payloads go
 * through postPushMessage to a PushMessageHandler.
 */
package com.pririvan.totalk.push;

import android.content.Context;
import android.os.Build;
import android.os.Message;
import androidx.annotation.NonNull;
import android.text.TextUtils;

import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.cfg.ApiConfig;
import com.pririvan.totalk.network.Api;
import com.pririvan.totalk.network.JsonCallback;
import com.pririvan.totalk.network.PostBuilder;
import com.pririvan.totalk.network.StringCallback;
import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.vo.PushTypeVO;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hms.support.api.push.TokenResult;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class PushManager {
    private static final String XIAOMI_APP_ID = "YOUR_XIAOMI_APP_ID";
    private static final String XIAOMI_APP_KEY = "YOUR_XIAOMI_APP_KEY";

    private static final String PUSH_TYPE_XIAOMI = "xiaomi";
    private static final String PUSH_TYPE_HUAWEI = "huawei";
    private static final String PUSH_TYPE_GOOGLE = "google";
    private static final String PUSH_TYPE_OTHER  = "other";

    /**
     * Starts as a guess from the device brand and is replaced by the server's choice.
     * registerPushImpl and unregisterPush both branch on it.
     */
    private String pushType;
    private Context appContext;
    /**
     * Singleton created lazily by getInstance; later calls ignore their context argument.
     */
    private static PushManager instance;
    private PushMessageHandler handler;

    /**
     * Guards pushType and the finished check, because the two request callbacks of a round can
     * both reach this code.
     */
    private final Object lock = new Object();
    /**
     * True once a round has chosen a type. Later responses then neither change pushType nor
     * register again.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);

    private PushManager(Context context) {
        // The initial value only matters if no server response ever completes the round.
        if (PushChecker.isHuawei()) {
            pushType = PUSH_TYPE_HUAWEI;    // 如果是华为，则初始推送类型就用华为
        } else {
            pushType = PUSH_TYPE_XIAOMI;    // 默认为小米
        }

        // The handler is built from the given context, while the other members use the application
        // context.
        handler = new PushMessageHandler(context);
        appContext = context.getApplicationContext();
    }

    public static PushManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushManager(context);
        }

        return instance;
    }

    Context getAppContext() {
        return appContext;
    }

    public String getPushType() {
        return pushType;
    }

    public void choosePushType() {
        // Reopens the round so the next non-empty response can decide again.
        finished.getAndSet(false);

        final TreeMap<String, String> params = new TreeMap<>();
        params.put("deviceType", Build.BRAND);
        // Example: a Huawei phone with Google Play available sends "huawei,google".
        params.put("supportPushType", getSupportPushType(appContext));

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The secondary domain is asked first, then the primary, with the same parameters.
                // Whichever callback first completes with a type decides both pushType and the
                // domain applied.
                String backupPushDomain = ApiConfig.getSecondaryDomain();
                requestPushType(appContext, backupPushDomain, params);

                String primaryPushDomain = ApiConfig.getPrimaryDomain();
                requestPushType(appContext, primaryPushDomain, params);
            }

        }).start();
    }

    private void requestPushType(final Context context, final String domain, TreeMap<String, String> params) {
        final long start = System.currentTimeMillis();
        String pushUrl = domain + "/v1/choosePushType";
        ((PostBuilder) Api.getPostBuilder().setUrl(pushUrl))
                .setParams(params)
                .execute(new JsonCallback<PushTypeVO>(appContext, PushTypeVO.class) {
                    // Kept per request, so one domain's answer cannot leak into the other
                    // request's onFinish.
                    private String chosenType;

                    @Override
                    public void onSuccess(PushTypeVO vo) {
                        super.onSuccess(vo);
                        Logger.info("GetPushType " + domain + " duration:" + (System.currentTimeMillis() - start)
                                + ", finished:" + finished.get());

                        // Kept for this request only; applied to the shared pushType in onFinish.
                        chosenType = vo.getPushType();
                    }

                    @Override
                    public void onFinish() {
                        // Only a request that received a non-empty type may decide the round.
                        if (TextUtils.isEmpty(chosenType)) {
                            return;
                        }
                        // Java monitors are reentrant, so the nested synchronized block in
                        // handleChoosePushTypeResult on the same lock does not block here.
                        synchronized (lock) {
                            if (!finished.get()) {
                                pushType = chosenType;
                            }
                            handleChoosePushTypeResult(context, domain);
                        }
                    }
                });
    }

    private void handleChoosePushTypeResult(Context context, String domain) {
        synchronized (lock) {
            if (finished.get()) {
                Logger.debug("handleChoosePushTypeResult already finished, ignore.");
                return;
            }

            Logger.info("handleChoosePushTypeResult mCurPushType:" + pushType);

            // Example: the secondary domain answers "google" first. pushType becomes google,
            // finished becomes true, the secondary domain is applied and Google registration
            // starts. A later primary answer is ignored.
            if (!TextUtils.isEmpty(pushType)) {
                finished.getAndSet(true);
                ApiUrls.applyDomain(domain);

                registerPushImpl();
            }
        }
    }

    private void registerPushImpl() {
        // Compared ignoring case here, as in unregisterPush.
        if (PUSH_TYPE_XIAOMI.equalsIgnoreCase(pushType)) {
            // 只在主进程注册
            if (PushChecker.isAppMainProcess(appContext)) {
                // Registration runs only in the main process. The resulting id arrives in
                // MiPushReceiver.onReceiveRegisterResult, which binds it.
                MiPushClient.registerPush(appContext, XIAOMI_APP_ID, XIAOMI_APP_KEY);
                Logger.info("---> registerPushImpl, register Xiaomi push" +  MiPushClient.getRegId(appContext));
            }
        }
        else if (PUSH_TYPE_HUAWEI.equalsIgnoreCase(pushType)) {
            Logger.info("---> registerPushImpl, register huawei push");
            // The handler only logs the return code. The Huawei token is bound only in
            // HuaweiPushReceiver.onToken.
            HMSAgent.Push.getToken(new GetTokenHandler() {
                @Override
                public void onResult(int rtnCode, TokenResult tokenResult) {
                    Logger.debug("===> Huawei push onResult, rtnCode=" + rtnCode);
                }
            });
        }
        else if (PUSH_TYPE_GOOGLE.equalsIgnoreCase(pushType)) {
            Logger.info("---> registerPushImpl, register google push");
            // 获取 FCM token回调
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            // The token stays empty unless one of the two lookups succeeds.
                            String token = "";
                            try {
                                try {
                                    token = task.getResult().getToken();
                                    Logger.debug("FCM sToken: " + token);
                                } catch (Exception e) {
                                    // 备选方式获取 FCM token
                                    token = FirebaseInstanceId.getInstance().getToken();
                                }
                            } finally {
                                // If the fallback lookup also throws, this still runs with an
                                // empty token, so nothing is bound and the exception leaves
                                // onComplete.
                                if (!TextUtils.isEmpty(token)) {
                                    bindPushInfo(token, PUSH_TYPE_GOOGLE);
                                }
                            }
                        }
                    });
        }
        else {
            Logger.info("---> registerPushImpl, unknown pushType:" + pushType);
        }

    }

    /**
     * Builds a comma-separated list of one brand type plus "google" when Play services are
     * available. Example: a Xiaomi phone with Play services gives "xiaomi,google", and an unlisted
     * brand without it gives "other".
     */
    private String getSupportPushType(Context context) {
        StringBuilder types = new StringBuilder();

        Logger.info("========> brand:" + Build.BRAND + ", manufacturer:" + Build.MANUFACTURER );

        if (PushChecker.isXiaomi()) types.append(PUSH_TYPE_XIAOMI);
        else if (PushChecker.isHuawei()) types.append(PUSH_TYPE_HUAWEI);
        else types.append(PUSH_TYPE_OTHER);

        if (PushChecker.isGooglePlayAvailable(context)) {
            types.append(",");
            types.append(PUSH_TYPE_GOOGLE);
        }

        String supportPushTypes = types.toString();
        Logger.info("=====>>> getSupportPushType:" + supportPushTypes);
        return supportPushTypes;
    }

    /**
     * Called from both receivers and from the Google token callback. Without an account id it
     * returns before any request is sent. Any exception is logged, not thrown.
     */
    void bindPushInfo(String DeviceToken, String PushType) {
        try {
            String userId = AppConfig.getInstance().getAccountId();
            if (TextUtils.isEmpty(userId)) {
                Logger.debug("======> userId is empty, can not bind push info.");
                return;
            }

            Logger.debug("====>>> bindPushInfo, userId:" + userId
                    + ", deviceToken:" + DeviceToken  +", pushType:" + PushType);

            TreeMap params = new TreeMap<String, String>();
            params.put("appId", PushBinder.pushAppId);
            params.put("userId", userId);
            params.put("deviceType", Build.BRAND);
            params.put("deviceToken", DeviceToken);  // 推送 TOKEN
            params.put("pushType", PushType);

            String apiPath = ApiUrls.getBindDeviceUrl();
            ((PostBuilder) Api.getPostBuilder().setUrl(apiPath)).setParams(params)
                    .execute(new StringCallback(appContext){});

        } catch (Exception e) {
            Logger.error("bindPushInfo error", e);
        }
    }

    /**
     * The backend binding is removed only when an account id exists. unregisterPush still runs in
     * every case through finally.
     */
    public void unbindPushInfo() {
        try {
            // 用户信息不存在就不用解除推送绑定
            String userId = AppConfig.getInstance().getAccountId();
            if (!TextUtils.isEmpty(userId)) {
                TreeMap params = new TreeMap<String, String>();
                params.put("appId", PushBinder.pushAppId);
                params.put("userId", userId);

                String apiPath = ApiUrls.getUnbindDeviceUrl();
                ((PostBuilder) Api.getPostBuilder().setUrl(apiPath)).setParams(params)
                        .execute(new StringCallback(appContext){});

            } else {
                Logger.warn("======>userId is null, can not unbind push info.");
            }

        } catch (Exception e) {
            Logger.error("unbindPushInfo error", e);
        } finally {
            unregisterPush();
        }

    }

    /**
     * Unregisters from whichever channel pushType currently names. An unknown type does nothing.
     */
    private void unregisterPush() {
        Logger.info("unregisterPush, current push type: " + pushType);

        // Compared ignoring case, as in registerPushImpl.
        if (PUSH_TYPE_XIAOMI.equalsIgnoreCase(pushType)) {
            MiPushClient.unregisterPush(appContext);
        }
        else if (PUSH_TYPE_HUAWEI.equalsIgnoreCase(pushType)) {
            // Uses the token last stored by HuaweiPushReceiver.onToken.
            HMSAgent.Push.deleteToken(HuaweiPushReceiver.sToken);
        } else if (PUSH_TYPE_GOOGLE.equalsIgnoreCase(pushType)) {
            // deleteInstanceId blocks and can throw, so it runs on its own thread and its errors
            // are only logged.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FirebaseInstanceId.getInstance().deleteInstanceId();
                    } catch (Exception e) {
                        Logger.warn("unregisterPush error", e);
                    }
                }
            }).start();
        }
    }

    /**
     * Both receivers call this. The payload goes to the handler as a WHAT_PUSH_MESSAGE message
     * with the raw string as its object.
     */
    void postPushMessage(String msg) {
        Message message = handler.obtainMessage();
        message.what = PushMessageHandler.WHAT_PUSH_MESSAGE;
        message.obj = msg;
        message.sendToTarget();
    }
}
