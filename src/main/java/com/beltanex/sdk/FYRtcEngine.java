package com.beltanex.sdk;

import android.Manifest;
import android.content.Context;
import android.net.Uri;

import com.beltanex.sdk.engine.LogWriter;
import com.beltanex.sdk.engine.RtcEngineImpl;
import com.beltanex.sdk.engine.NetUtil;

import java.io.File;

/**
 * RTC 引擎的抽象类, 提供引擎的核心接口
 */
public abstract class FYRtcEngine {
    /**
     * 初始化需要的权限
     */
    public static final String[] PERMISSIONS = {
                    Manifest.permission.INTERNET,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

    /**
     * There is one engine per process. create() builds or reuses it and destroy() clears it. Both
     * are synchronized on the class, so they never run at the same time.
     */
    private static RtcEngineImpl sInstance;

    /**
     * RtcEngine 构造方法
     * @return RtcEngine
     * @throws IllegalArgumentException context为空时抛出异常
     * @throws RuntimeException 不在主线程时抛出该异常
     */
    public static synchronized FYRtcEngine create(Context context, String vcsAddress, String appKey, FYRtcEventHandler handler) {
        // A null context is rejected before any other check, so no engine is built or changed.
        if (context == null) {
            throw new IllegalArgumentException("Context can not be null.");
        }
        // Creation is allowed only on the main thread. Any other thread gets a RuntimeException
        // and the existing instance is left as it was.
        if (!NetUtil.isMainThread()) {
            throw new RuntimeException("FYRtcEngine should create by main thread.");
        }
        // Permissions are checked on every call, including when an existing engine is
        // re-initialised.
        NetUtil.checkPermissions(context, PERMISSIONS);
        // Only the first call constructs the engine. Later calls re-initialise the same object
        // with the new address, key and handler, so every caller holds the same instance.
        if (sInstance == null) {
            sInstance = new RtcEngineImpl(context, vcsAddress, appKey, handler);
        } else {
            sInstance.initialize(vcsAddress, appKey, handler);    //可以初始化多次
        }
        return sInstance;
    }

    /**
     * 销毁RtcEngine, 需要在主线程调用销毁
     */
    public static synchronized void destroy() {
        // The main-thread rule is the same as in create().
        if (!NetUtil.isMainThread()) {
            throw new RuntimeException("FYRtcEngine should destroy by main thread.");
        }
        // A second destroy() finds no instance and does nothing. The next create() builds a fresh
        // engine.
        if (sInstance != null) {
            sInstance.release();
            sInstance = null;
            // This only asks the VM to collect garbage. It does not force release.
            System.gc();
        }
    }

    /**
     * 开启日志文件
     * @param filePath 日志文件的存储路径
     */
    public static void setLogFile(String filePath) {
        Logger.reportInfo("invoke setLogFile(), filePath=" + filePath);
        // Any exception, such as a null path or a missing parent directory, is logged and
        // swallowed. LogWriter then keeps its previous path and the caller gets no signal.
        try {
            File logFile = new File(filePath);
            if (!logFile.exists()) {
                // A false result means the file already exists. It is only logged and the path is
                // still passed to LogWriter.
                boolean suc = logFile.createNewFile();
                Logger.logDebug("setLogFile(), createNewFile result:" + suc);
            }
            LogWriter.setLogFilePath(filePath);
        } catch (Exception e) {
            Logger.logError("FYRtcEngine, setLogFile, create log file failed:" + e.getMessage());
        }
    }

    /**
     * 设置日志过滤级别，取值限制在0～2之间
     *
     * @param filter 日志级别
     */
    public static void setLogFilter(int filter) {
        Logger.reportInfo("invoke setLogFilter(): " + filter);
        // The value is clamped into 0..2, e.g. -3 becomes 0 and 5 becomes 2. In Logger, 0 writes
        // nothing, 1 writes all but sip lines and 2 adds sip lines.
        if (filter < 0) {
            filter = 0;
        }
        if (filter > 2) {
            filter = 2;
        }
        Logger.setLevel(filter);
    }

    /**
     * 返回SDK当前的版本信息
     */
    public static String getVersion(){
        // This string is also sent as the User-Agent suffix and the clientVersion form field of
        // every HTTP request.
        return "3.3.3";
    }

    /**
     * fast call, 主动呼叫.
     * @param callerId 主叫用户id
     * @param callerName 主叫用户昵称
     * @param calleeId 被叫用户id
     * @param calleeName 被叫用户昵称
     * @param isIpCall ip直呼标记位
     */
    public abstract void dial(String callerId, String callerName, String calleeId, String calleeName, boolean isIpCall);

    /**
     * 被叫Id的注册
     * @param calleeId 被叫用户id
     */
    public abstract void calleePrepare(String calleeId);
    /**
     * call answer, 被动接听
     */
    public abstract void answerCall();

    /**
     * 发送DTMF
     */
    public abstract int sendDtmf(char dtmf);
    public abstract int sendDtmfs(String dtmfs);

    /**
     * call end, 结束通话（挂断,拒绝,取消）
     */
    public abstract void endCall();

    /**
     * 开启或关闭扬声器
     */
    public abstract void enableSpeaker(boolean enabled);
    /**
     * 是否在通话中
     */
    public abstract boolean isInCall();

    /**
     * 播放dtmf
     */
    public abstract void playDtmf(char dtmf, int durationMs);
    /**
     * 设置铃声
     * @param uri 铃声路径
     */
    public abstract void setRing(Uri uri);

    /**
     * 获取当前设置的铃声路径
     * @return 当前设置的铃声路径
     */
    public abstract String getRing();

    /**
     * 启动监听
     */
    public abstract void startMonitor(String callerId, String calleeId);

    /**
     * 停止监听
     */
    public abstract void stopMonitor();


    /**
     * 加入频道
     * @param userId 加入频道用户id
     * @param channelId 加入频道id
     */
    public abstract void joinChannel(String userId, String channelId, FYOptionData option);
    /**
     * 离开当前频道
     */
    public abstract void leaveChannel();
    /**
     * 静音本地音频流
     * @param muted 是否禁音,true:禁音, false:解禁音
     */
    public abstract void muteLocalAudio(boolean muted);
    /**
     * 静音其它人的音频流
     * @param userId 用户id
     * @param channelId 频道Id
     * @param muted 是否禁音,true:禁音, false:解禁音
     */
    public abstract void muteOtherAudio(String userId, String channelId, boolean muted);
    /**
     * 静音所有的音频流
     * @param channelId 频道Id
     * @param muted 是否禁音,true:禁音, false:解禁音
     */
    public abstract void muteAllAudio(String channelId, boolean muted);
    /**
     * 静音某人的音频
     * @param userId 用户id
     * @param channelId 频道Id
     * @param muted 是否禁音,true:禁音, false:解禁音
     */
    public abstract void muteAudio(String userId, String channelId, boolean muted);
    /**
     * 移出指定成员
     */
    public abstract void removeChannelMember(String channelId, String userId);
    /**
     * 删除指定频道channelId
     */
    public abstract void destroyChannel(String channlId);

    /**
     * 通过pstn连接双向回呼
     */
    public abstract void dialPstn(String userId, String callerPhone, String calleePhone, FYOptionData option);
    /**
     * 通过pstn连接双向回呼
     * @param disableVoiceLive 是否禁用语言提醒
     */
    public abstract void dialPstn(String userId, String callerPhone, String calleePhone, FYOptionData option, boolean disableVoiceLive);
    /**
     * 通过pstn连接双向回呼
     * @param disableVoiceLive 是否禁用语言提醒
     */
    public abstract void dialPstn(String userId, String callerPhone, String calleePhone, String displayNumber, FYOptionData option, boolean disableVoiceLive);
    /**
     * 开启双向回呼
     */
    public abstract void dialBack(String userId, String callerId, String calleeId, String callerAppUrl, FYOptionData option);
    /**
     * 呼叫peer
     */
    public abstract void dialPeer(String userId, String channelId, FYOptionData option);

    /**
     * 设置 是否允许震动
     * @param enabled ture：发送震动
     */
    public abstract void enableVibrator(boolean enabled);

    /**
     * 是否允许震动
     */
    public abstract boolean isVibratorEnabled();


}
