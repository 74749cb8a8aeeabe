/*
 * Starts the SDK's network tasks on a shared cached thread pool and makes sure a server config is
 * in place first. Each public entry builds its task with a fixed id and passes it to runTask. If
 * config was loaded on the same network type as now, the task runs at once and a config refresh
 * runs alongside it. Otherwise a FetchConfigTask carries the task, and configCallback starts it
 * only after the fetch succeeds, or fails it with the fetch error. Every successful fetch also
 * pushes media settings into the SIP core on the main thread.
 */
package com.beltanex.sdk.task;

import android.content.Context;

import com.beltanex.base.AsyncRunner;
import com.beltanex.base.FYSipManager;
import com.beltanex.sdk.FYError;
import com.beltanex.sdk.FYOptionData;
import com.beltanex.sdk.Logger;
import com.beltanex.sdk.engine.NetUtil;
import com.beltanex.sdk.engine.SdkConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskRunner {

     /**
      * A cached pool starts a new thread when none is idle, so submitted tasks run concurrently
      * and in no set order.
      */
     private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Shared by every FetchConfigTask; the task argument is the deferred task, or null for a
     * background refresh.
     */
    private static final TaskCallback configCallback = new TaskCallback() {

        @Override
        public void onTaskFinished(BaseTask task) {
            Logger.logDebug("FetchConfigTask Success, doing next");
            if (NetUtil.isMainThread()) {
                onConfigFetched();
            } else {
                AsyncRunner.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        onConfigFetched();
                    }
                });
            }
            // The deferred task is submitted straight away and does not wait for a posted
            // onConfigFetched. It may therefore start before the core settings are applied.
            if (task != null) {
                execute(task);
            }
        }

        @Override
        public void onTaskFailed(BaseTask task, FYError error) {
            Logger.logDebug("FetchConfigTask Failed, error=" + error);
            // a background config fetch has no pending task to notify
            if (task != null) {
                task.notifyFailure(error);
            }
        }
    };


    static void onConfigFetched() {
        applyCoreConfig();
    }

    public static void joinChannel(TaskListener callback, Context context, String channelId, String userId, FYOptionData options) {
        runTask(context, new JoinChannelTask(12, callback, channelId, userId, nonNullOptions(options)));
    }

    /**
     * A null command is logged and ignored rather than handed to the pool.
     */
    public static void execute(Runnable command) {
        if (command == null) {
            Logger.logError("TaskExecutor, can not execute, command is null.");
            return;
        }
        EXECUTOR.execute(command);
    }

    public static void mute(TaskListener callback, Context context, String channelId, String userId, String observer, boolean mute) {
        runTask(context, new MuteTask(17, callback, channelId, userId, observer, mute));
    }

    /**
     * When the SIP core is not ready, nothing is applied and nothing is retried here; the settings
     * reach the core only on a later successful fetch.
     */
    private static void applyCoreConfig() {

        if (!FYSipManager.isCoreReady()) {
            Logger.reportWarn("setCoreConfig failed, FYSipManager not ready.");
            return;
        }

        Logger.reportInfo("setCoreConfig singlePort=" + SdkConfig.singlePortEnabled
                + ", annexb=" + SdkConfig.recordEnabled
                + ", ptime=" + SdkConfig.ptime
                + ", bandWidth=" + SdkConfig.upBandWidth
                + ", dtmfType=" + SdkConfig.dtmfType);

        // 单端口模式
        FYSipManager.getLc().enableSinglePort(SdkConfig.singlePortEnabled);

        FYSipManager.getLc().enableAnnexb(SdkConfig.recordEnabled);

        // 设置ptime
        FYSipManager.getInstance().setupPtime(SdkConfig.ptime);

        // 设置带宽
        FYSipManager.getInstance().setupBitrateLimit(SdkConfig.upBandWidth);

        // dtmf发送方式
        FYSipManager.getInstance().setDtmfSendType(SdkConfig.dtmfType);
    }

    public static void monitor(TaskListener callback, Context context, String channelId, String userId) {
        runTask(context, new MonitorTask(20, callback, channelId, userId));
    }

    public static void hangup(TaskListener callback, Context context, String userId, String channelId, String sessionId) {
        runTask(context, new HangupTask(21, callback, userId, channelId, sessionId));
    }

    public static void calleePrepare(TaskListener callback, Context context, String userId) {
        runTask(context, new CalleePrepareTask(13, callback, userId));
    }

    public static void dialPeer(TaskListener callback, Context context, String src, String dest, FYOptionData options) {
        runTask(context, new DialPeerTask(14, callback, src, dest, nonNullOptions(options)));
    }

    public static void dialPstn(TaskListener callback, Context context, String src, String dest, String srcIndication, FYOptionData options) {
        runTask(context, new DialPstnTask(15, callback, src, dest, srcIndication, nonNullOptions(options)));
    }

    public static void dialBack(TaskListener callback, Context context, String src, String dest, String srcIndication, String destIndication, FYOptionData options) {
        runTask(context, new DialBackTask(16, callback, src, dest, srcIndication, destIndication, nonNullOptions(options)));
    }

    public static void dial(TaskListener callback, Context context, String vosUserId, String vosUserPwd, String callee, String callId) {
        runTask(context, new StoreSessionTask(22, callback, vosUserId, vosUserPwd, callee, callId));
    }

    /**
     * Lets callers pass null options, so each task built with it receives an FYOptionData.
     */
    private static FYOptionData nonNullOptions(FYOptionData options) {
        return options == null ? new FYOptionData() : options;
    }

    /**
     * On the fast path the task and the refresh are submitted back to back and run in parallel, so
     * the task may still see the config from the previous fetch.
     */
    private static void runTask(Context context, BaseTask task) {
        if (isConfigFetched(context)) {
            execute(task);

            // fetchConfig in background
            execute(new FetchConfigTask(configCallback, context, null));
        } else {
            execute(new FetchConfigTask(configCallback, context, task));
        }
    }

    /**
     * Returns true only when a config has been loaded and the current network type equals
     * SdkConfig.networkType. A change of network type, or no config yet, forces a fresh fetch
     * before the task runs.
     */
    private static boolean isConfigFetched(Context context) {
        int curNetwork = NetUtil.getNetworkType(context);
        String curNetStr = NetUtil.networkTypeName(curNetwork);
        String lastNetStr = NetUtil.networkTypeName(SdkConfig.networkType);
        if (SdkConfig.configLoaded) {
            Logger.logInfo("isConfigFetched, curNetwork=" + curNetStr
                    + ", lastNetwork=" + lastNetStr);
            if (curNetwork == SdkConfig.networkType) {
                Logger.logInfo("isConfigFetched, network is same, don't need fetch.");
                return true;
            }
            Logger.logInfo("isConfigFetched, network is changed, fetch config again.");
        } else {
            Logger.logInfo("isConfigFetched, config not fetched, fetch config.");
        }
        return false;
    }

}
