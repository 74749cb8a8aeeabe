/*
 * Runs the SDK's calls, channel joins, monitoring and callee preparation on top of a process-wide
 * SIP manager. Each public entry point checks that SIP is ready, that the network is up and that
 * its arguments are valid, then records call state in the static SdkConfig and CallType and starts
 * a background task through TaskRunner. Task results come back in onTaskSuccess or onTaskError.
 * These apply the SIP account and then either place the outgoing call at once or start a probe,
 * whose onProbeResult places the call or turns registration on. The sipListener turns SIP call and
 * registration state changes into event-handler callbacks, and it resets the shared state when a
 * call is released.
 */
package com.beltanex.sdk.engine;

import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.beltanex.base.CallEventListener;
import com.beltanex.base.CallInviter;
import com.beltanex.base.FYSipManager;
import com.beltanex.base.NetworkUtils;
import com.beltanex.base.PhoneStateReceiver;
import com.beltanex.core.FYSipAddress;
import com.beltanex.core.FYSipCall;
import com.beltanex.core.FYSipCallParams;
import com.beltanex.core.FYSipCore;
import com.beltanex.core.FYSipProxyConfig;
import com.beltanex.core.SipAddressFactory;
import com.beltanex.mediastream.Version;
import com.beltanex.sdk.FYError;
import com.beltanex.sdk.FYErrorCode;
import com.beltanex.sdk.FYOptionData;
import com.beltanex.sdk.FYRtcEngine;
import com.beltanex.sdk.FYRtcEventHandler;
import com.beltanex.sdk.Logger;
import com.beltanex.sdk.route.TcpManager;
import com.beltanex.sdk.task.BaseTask;
import com.beltanex.sdk.task.TaskListener;
import com.beltanex.sdk.task.TaskNames;
import com.beltanex.sdk.task.TaskRunner;

import java.lang.ref.WeakReference;

/**
 * The fields below belong to one engine, but calleePreparing, SdkConfig and CallType are static,
 * so every engine in the process shares and overwrites them.
 */
public class RtcEngineImpl extends FYRtcEngine implements TaskListener, ProbeManager.ProbeListener {
    /**
     * Holds the application context taken in the constructor. release sets it to null in its
     * finally block.
     */
    private Context appContext;
    private FYRtcEventHandler eventHandler;
    /**
     * Created in the constructor and set to null by release. cancelDelayedMessage checks it for
     * null first, so it does nothing after release.
     */
    private CallHandler callHandler;
    /**
     * Replaced on every setupMedia call by the TcpManager singleton, with the current event
     * handler added.
     */
    private TcpManager tcpManager;

    private PhoneStateReceiver phoneStateReceiver;
    /**
     * Makes onPeerCallReceived fire only from the second early-media or ringing state of a peer
     * call onward. dial, dialPeer and CallReleased reset it.
     */
    private boolean earlyMediaReceived;

    /**
     * Static so the static CallHandler can clear it. It blocks calleePrepare from running again
     * and is cleared by RegistrationOk, RegistrationFailed, messages 11 and -2, and every task
     * error.
     */
    private static boolean calleePreparing;

    /**
     * Acting uid for channel operations. joinChannel and startMonitor set it, falling back to the
     * device id, and destroyChannel and muteAllAudio send it.
     */
    private String channelUid;
    /**
     * Caller uid sent with outgoing calls and prepare tasks. setCallUid falls back to the device
     * id when the given uid is empty.
     */
    private String callUid;

    /**
     * Set by terminateCall so that a task success or probe result still pending is dropped instead
     * of placing a call. The check that drops it also clears it, so it stops only one pending
     * step.
     */
    private boolean stopCallFlow;

    /**
     * A static nested class holds no implicit reference to the engine, so delayed messages still
     * queued do not keep it reachable. Both cases act only on static state.
     */
    private static class CallHandler extends Handler {
        private WeakReference<RtcEngineImpl> engineRef;

        private CallHandler(RtcEngineImpl engine) {
            engineRef = new WeakReference<>(engine);
        }

        @Override
        public void handleMessage(Message msg) {
            if (engineRef == null) {
                return;
            }
            int what = msg.what;
            // -2: delayed unregister after the callee went online, 11: calleePrepare timeout
            switch (what) {
                // Fires SdkConfig.sipOnlineTime ms after RegistrationOk. It clears the prepare flags
                // and turns registration off, so the callee goes offline again.
                case -2:
                    Logger.logInfo("=====>>> receive unregister delay msg");
                    calleePreparing = false;
                    FYSipManager.getInstance().setPrepared(false);
                    refreshRegistration(false);
                    break;

                // calleePrepare posts this 5000 ms after it starts. If no registration result has
                // arrived by then, new calleePrepare calls are no longer blocked.
                case 11:
                    Logger.logWarn(" calleePrepare timeout, sIsCalleePrepareIng reset");
                    calleePreparing = false;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Registered with the SIP manager in the constructor. release removes it only when the manager
     * is still instantiated.
     */
    private CallEventListener sipListener = new CallEventListener() {
        @Override
        public void onDtmfReceived(int dtmf) {
            if (eventHandler != null) {
                // The int code is cast directly to a char, so 49 reaches the handler as '1'.
                eventHandler.onDtmfReceived((char) dtmf);
            }
        }

        @Override
        public void onRegistrationStateChanged(FYSipProxyConfig proxyConfig, FYSipCore.RegistrationState state, String message) {
            Logger.logInfo("=====>>>registrationState:" + state + ", msg:" + message);

            // Success and failure both end a pending prepare. Only success raises an event.
            if (state == FYSipCore.RegistrationState.RegistrationOk) {
                calleePreparing = false;
                // While a call runs, success is ignored, so no unregister timer starts mid-call
                // and no prepare-success event fires.
                if (isInCall()) {
                    Logger.logInfo("Get RegistrationOk in call ["
                            + CallType.getStateName() + "], ignore it.");
                } else {
                    Logger.logDebug("=====>>>CallType:" + CallType.getStateName() + ", sipOnlineTime:" + SdkConfig.sipOnlineTime);

                    // The hasMessages check leaves a timer that is already pending untouched. A
                    // second RegistrationOk does not push the unregister back.
                    if (callHandler != null && !callHandler.hasMessages(-2)) {
                        callHandler.sendEmptyMessageDelayed(-2, SdkConfig.sipOnlineTime);
                    }

                    if (eventHandler != null) {
                        eventHandler.onCalleePrepareSuccess();
                    }
                }
            } else if (state == FYSipCore.RegistrationState.RegistrationFailed) {
                calleePreparing = false;
                Logger.reportError("RtcEngine, Sip register Error, message=" + message);
            }
        }

        @Override
        public void onCallStateChanged(FYSipCall sipCall, FYSipCall.State sipCallState, String message) {
            // Assumes the SIP layer always passes a non-null call.
            String callId = sipCall.getCallId();
            Logger.reportInfo("New call state [" + sipCallState + "], message [" + message + "], callId=" + callId);
            Logger.logInfo("CallType=" + CallType.getStateName());

            if (sipCallState == FYSipCall.State.OutgoingInit) {
                // Channel joins also pass through OutgoingInit but raise no event here.
                if (eventHandler != null && (CallType.isPeer() || CallType.isPstn())) {
                    eventHandler.onOutgoingCall(SdkConfig.callee, callUid, sipCall);
                }
            } else if (sipCallState == FYSipCall.State.IncomingReceived) {
                // An incoming call cancels the pending unregister so registration stays up during
                // the call.
                CallType.changeToIncoming();
                cancelDelayedMessage(-2);
                if (eventHandler != null) {
                    FYSipAddress address = sipCall.getRemoteAddress();
                    FYSipCallParams params = sipCall.getRemoteParams();
                    if(params != null){
                        Logger.logInfo("FYSipCallParams-------------> get callinfo:  " + params.getCustomHeader("X-TK-Info"));
                    }else{
                        Logger.logInfo("FYSipCallParams-------------> params  is null");
                    }
                    // Uses the display name if there is one, otherwise the user part of the URI.
                    // If address is null, caller is the empty string.
                    String caller = address != null ? address.getDisplayName() : "";
                    if (caller == null) {
                        caller = NetworkUtils.extractUserPart(address.asStringUriOnly());
                    }
                    eventHandler.onIncomingCall(caller, sipCall);
                }
            } else if (sipCallState == FYSipCall.State.Error) {
                // The SIP message text picks the error code through reportSipError, after periodic
                // IP updating and the IP set are torn down.
                Logger.reportError("RtcEngine, Sip State Error, message=" + message);
                IpSetHandler.getInstance(appContext).destroyUpdate();
                IpSetHandler.getInstance(appContext).destroyIpSet();
                reportSipError(message);
            } else if (sipCallState == FYSipCall.State.CallEnd) {
                IpSetHandler.getInstance(appContext).destroyUpdate();
                IpSetHandler.getInstance(appContext).destroyIpSet();

                // Matches when message starts with "Call declined". Such an end is reported only
                // as error 301001, with no onCallEnd or onLeaveChannel.
                if (message != null && message.startsWith("Call declined")) {
                    notifyError(new FYError(FYErrorCode.CALL_DECLINED, "Call declined"));
                } else {
                    handleCallEnd(sipCall);
                }
            } else if (sipCallState == FYSipCall.State.Connected) {
                // Channel calls start the TCP receiver and report join success with the channel id
                // and channelUid. Peer and PSTN calls report connect and start IP updating with
                // true.
                IpSetHandler.getInstance(appContext).destroyIpSet();

                if (eventHandler != null) {
                    if (CallType.isChannel()) {
                        Logger.logDebug("======###====>>>> startRecvTcpMsg tcp:" + SdkConfig.callAddress);
                        tcpManager.startRecvTcpMsg();
                        eventHandler.onJoinChannelSuccess(SdkConfig.channelId, channelUid);
                    } else {
                        eventHandler.onCallConnect(sipCall);
                        IpSetHandler.getInstance(appContext).startUpdate(CallType.isPeer() || CallType.isPstn());
                    }
                }
            } else if (sipCallState == FYSipCall.State.OutgoingEarlyMedia || sipCallState == FYSipCall.State.OutgoingRinging) {
                // Runs on every early-media or ringing state. For a peer call, ringing then early
                // media fires onPeerCallReceived once, on the second state, and again on any later
                // one.
                IpSetHandler.getInstance(appContext).startSetIp();
                if (CallType.isPeer()) {
                    if (earlyMediaReceived) {
                        if (eventHandler != null) {
                            eventHandler.onPeerCallReceived();
                        }
                    }
                    earlyMediaReceived = true;
                }
            } else if (sipCallState == FYSipCall.State.CallReleased) {
                // Final cleanup of a call. It restores idle CallType, clears the static call ids,
                // flags and registration, then tells the handler. Later calls depend on this
                // reset.
                IpSetHandler.getInstance(appContext).destroyIpSet();
                IpSetHandler.getInstance(appContext).destroyUpdate();

                CallType.changeToIdle();
                SdkConfig.channelId = null;
                SdkConfig.callId = null;
                SdkConfig.callee = null;
                stopCallFlow = false;
                earlyMediaReceived = false;
                refreshRegistration(false);
                phoneStateReceiver.cancelPendingMessages();

                if (eventHandler != null) {
                    eventHandler.onCallRelease(sipCall);
                }
            }
        }
    };

    /**
     * The steps run in order: application context, log writer, address factory, SIP singleton
     * (created only if missing), listener, handler, server config, info log, phone-state receiver.
     */
    public RtcEngineImpl(Context context,
                         String serverHost,
                         String callerUid,
                         FYRtcEventHandler eventHandler) {
        appContext = context.getApplicationContext();

        LogWriter.create(appContext);
        SipAddressFactory.init();
        // A second engine reuses the existing SIP manager but still adds its own listener.
        if (!FYSipManager.isInstantiated()) {
            FYSipManager.createInstance(appContext);
        }
        FYSipManager.getInstance().addListener(sipListener);
        callHandler = new CallHandler(this);
        setupMedia(serverHost, callerUid, eventHandler);

        String sipVersion = FYRtcEngine.getVersion();
        String builtInEC = FYSipManager.getInstance().hasBuiltInEchoCanceller() ? "has built-in EC;" : "has no built-in EC;";
        // Joins SDK version, device manufacturer, model and device, echo-canceller support, media
        // capabilities and Android release and API level into one semicolon-separated info line.
        String ver = "fycloud/" + sipVersion + ";" +
                Build.MANUFACTURER + ";" + Build.MODEL + ";" + Build.DEVICE + ";" + builtInEC +
                Version.getCapabilities() + ";Android " + Build.VERSION.RELEASE + ", API " + Build.VERSION.SDK_INT;
        Logger.reportInfo("RtcEngine info, " + ver);

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PHONE_STATE");
        phoneStateReceiver = new PhoneStateReceiver();
        // Registered on the application context. release unregisters it and logs any failure.
        appContext.registerReceiver(phoneStateReceiver, filter);
    }

    /**
     * Rebinds server host, client id, event handler and TCP manager only. It does not touch the
     * SIP manager, the listener or the receiver.
     */
    public void initialize(String serverHost, String callerUid, FYRtcEventHandler eventHandler) {
        setupMedia(serverHost, callerUid, eventHandler);
    }

    /**
     * An exception in any step skips the rest of the try block. The finally block still sets the
     * four fields to null, so after release errors no longer reach a handler.
     */
    public void release() {
        Logger.reportInfo("invoke doDestroyIpSet()");
        try {
            if (isSipReady()) {
                FYSipManager.getInstance().removeListener(sipListener);
                FYSipManager.getInstance().destroy();
            }
            // Removes a pending unregister so it cannot fire after the engine is torn down.
            cancelDelayedMessage(-2);

            tcpManager.destroyClient();
            SdkConfig.configLoaded = false;
            LogWriter.getInstance().destroy();
            try {
                appContext.unregisterReceiver(phoneStateReceiver);
            } catch (Exception e){
                Logger.reportError("RtcEngine, unregister PhoneStateReceiver error:" + e.getMessage());
            }

        } catch (Exception e) {
            Logger.reportError("RtcEngine, doDestroyIpSet() error:" + e.getMessage());
        } finally {
            appContext = null;
            eventHandler = null;
            callHandler = null;
            tcpManager = null;
        }
    }

    /**
     * True as soon as the SIP singleton exists, whether or not it is registered.
     */
    public static boolean isSipReady() {
        return FYSipManager.isInstantiated();
    }

    @Override
    public void answerCall() {
        Logger.reportInfo("invoke answerCall()");

        if (!isSipReady()) {
            reportError(FYErrorCode.CALL_ANSWER_ERROR, "Engine not ready");
            return;
        }

        // Uses the current call first. Otherwise it scans all calls for one in IncomingReceived,
        // and if several match, the last one wins.
        FYSipCore lc = FYSipManager.getLc();
        FYSipCall call = lc.getCurrentCall();
        FYSipCallParams params;
        if (call == null) {
            for (FYSipCall c : lc.getCalls()) {
                if (c != null && FYSipCall.State.IncomingReceived == c.getState()) {
                    call = c;
                }
            }
            if (call == null) {
                reportError(FYErrorCode.CALL_ANSWER_ERROR, "No call to answer");
                return;
            }
        }

        // Answers audio only, and turns on low bandwidth when no network is available. If params
        // cannot be created, the accept is still tried with null.
        params = lc.createCallParams(call);
        if (params != null) {
            params.setVideoEnabled(false);
            if (!NetworkUtils.isNetworkAvailable(appContext)) {
                params.enableLowBandwidth(true);
                Logger.logDebug("Low bandwidth enabled in call params");
            }
        } else {
            Logger.reportError("RtcEngine, Could not create call params for call");
        }

        // Only a false return from the accept becomes an error event. Success is reported later
        // through the Connected state.
        if (!FYSipManager.getInstance().acceptCallWithParams(call, params)) {
            Logger.reportInfo("RtcEngine, Answer call failed");
            reportError(FYErrorCode.CALL_ANSWER_ERROR, "Answer call failed");
        }
    }

    @Override
    public void calleePrepare(String callerUid) {
        Logger.logDebug("invoke calleePrepare(), callerUid=" + callerUid + " sIsCalleePrepareIng: " + calleePreparing);

        if (!isSipReady()) {
            Logger.logWarn("invoke calleePrepare(), Engine not ready");
            reportError(FYErrorCode.CALLEE_PREPARE_ERROR, "Engine not ready");
            return;
        }

        if (isInCall()) {
            Logger.logWarn("invoke calleePrepare(), Can not calleePrepare when call running");
            return;
        }

        if (calleePreparing) {
            return;
        }
        calleePreparing = true;

        setCallUid(callerUid);
        stopCallFlow = false;

        FYSipManager.getInstance().enableCodecOpus(true);
        // After 5000 ms, message 11 clears the flag even if neither registration result has
        // arrived.
        callHandler.sendEmptyMessageDelayed(11, 5000L);
        TaskRunner.calleePrepare(this, appContext, callUid);
    }

    @Override
    public void destroyChannel(String channelName) {
        Logger.reportInfo("invoke destroyChannel()");

        if (!isSipReady()) {
            reportError(FYErrorCode.CHANNEL_DESTROY_ERROR, "Engine not ready");
            return;
        }

        if (!NetUtil.isNetworkConnected(appContext)) {
            reportError(FYErrorCode.CHANNEL_DESTROY_ERROR, "Network not connect");
            return;
        }

        removeMember(channelName, channelUid, "all");
    }

    @Override
    public void dial(String callee, String callId, String callerUid, String callerPwd,
                     boolean useOpusCodec) {
        Logger.reportInfo("invoke dial(), callee=" + callee + ", callId=" + callId + ", callerVosUid=" + callerUid
                + ", callerVosPwd:******" + ", enableOpus:" + useOpusCodec);
        CallType.changeToPeer();

        if (!isSipReady()) {
            reportError(FYErrorCode.DIAL_ERROR, "Engine not ready");
            return;
        }

        if (!NetUtil.isNetworkConnected(appContext)) {
            reportError(FYErrorCode.DIAL_ERROR, "Network not connect");
            return;
        }

        if (TextUtils.isEmpty(callee)) {
            reportError(FYErrorCode.DIAL_ERROR, "callee is empty");
            return;
        }

        setCallUid(callerUid);
        SdkConfig.callee = callee;
        stopCallFlow = false;
        // Restarts the early-media count so onPeerCallReceived follows the rule for the new call.
        earlyMediaReceived = false;
        FYSipManager.getInstance().enableCodecOpus(useOpusCodec);
        TaskRunner.dial(this, appContext, callerUid, callerPwd, callee, callId);
    }

    @Override
    public void dialBack(String callee, String callerCallId, String region, String regionCallId,
                         FYOptionData option) {
        Logger.reportInfo("invoke dialBack(), calleeNumber=" + callee + ", calleeDisplay=" + callerCallId
                + ", callerNumber=" + region + ", callerDisplay=" + regionCallId + ", option=" + option);

        if (!isSipReady()) {
            reportError(FYErrorCode.DIAL_BACK_ERROR, "Engine not ready");
            return;
        }

        if (!NetUtil.isNetworkConnected(appContext)) {
            reportError(FYErrorCode.DIAL_BACK_ERROR, "Network not connect");
            return;
        }

        if (TextUtils.isEmpty(callee)) {
            reportError(FYErrorCode.DIAL_BACK_ERROR, "calleeNumber is empty");
            return;
        }

        if (TextUtils.isEmpty(region)) {
            reportError(FYErrorCode.DIAL_BACK_ERROR, "callerNumber is empty");
            return;
        }

        SdkConfig.callee = callee;
        TaskRunner.dialBack(this, appContext, callee, callerCallId, region, regionCallId, option);
    }

    @Override
    public void dialPeer(String callee, String callId, FYOptionData option) {
        Logger.reportInfo("invoke dialPeer(), calleeUid=" + callee + ", callerUid=" + callId
                + ", option=" + option);
        CallType.changeToPeer();

        if (!isSipReady()) {
            reportError(FYErrorCode.DIAL_PEER_ERROR, "Engine not ready");
            return;
        }

        if (!NetUtil.isNetworkConnected(appContext)) {
            reportError(FYErrorCode.DIAL_PEER_ERROR, "Network not connect");
            return;
        }

        if (TextUtils.isEmpty(callee)) {
            reportError(FYErrorCode.DIAL_PEER_ERROR, "calleeUid is empty");
            return;
        }

        setCallUid(callId);
        SdkConfig.callee = callee;
        stopCallFlow = false;
        earlyMediaReceived = false;

        FYSipManager.getInstance().enableCodecOpus(true);
        TaskRunner.dialPeer(this, appContext, callee, callUid, option);
    }

    @Override
    public void dialPstn(String callee, String callId, String calleeDisplayName, FYOptionData option) {
        // Clearing dialPrefix sends this call down the probe path. Opus is off.
        SdkConfig.dialPrefix = "";
        dialPstn(callee, callId, calleeDisplayName, option, false);
    }

    @Override
    public void dialPstn(String callee, String callId, String calleeDisplayName, String prefix,
                         FYOptionData option, boolean useOpusCodec) {
        Logger.reportInfo("invoke dialPstn(), calleeNumber=" + callee + ", callerUid=" + callId + ", display=" + calleeDisplayName
                + ", prefix=" + prefix + ", option=" + option);
        CallType.changeToPstn();

        if (!isSipReady()) {
            reportError(FYErrorCode.DIAL_PSTN_ERROR, "Engine not ready");
            return;
        }

        if (!NetUtil.isNetworkConnected(appContext)) {
            reportError(FYErrorCode.DIAL_PSTN_ERROR, "Network not connect");
            return;
        }

        if (TextUtils.isEmpty(callee)) {
            reportError(FYErrorCode.DIAL_PSTN_ERROR, "calleeNumber is empty");
            return;
        }

        if (TextUtils.isEmpty(prefix)) {
            reportError(FYErrorCode.DIAL_PSTN_ERROR, "prefix is empty");
            return;
        }
        // A non-empty dialPrefix makes a successful task 15 place the call straight away with this
        // prefix instead of probing.
        SdkConfig.dialPrefix = prefix;
        setCallUid(callId);
        SdkConfig.callee = callee;
        stopCallFlow = false;
        FYSipManager.getInstance().enableCodecOpus(useOpusCodec);
        TaskRunner.dialPstn(this, appContext, callee, callUid, calleeDisplayName, option);
    }

    @Override
    public void enableSpeaker(boolean enabled) {
        Logger.reportInfo("invoke enableSpeaker(), enable=" + enabled);
        try {
            if (isInCall()) {
                if (enabled) {
                    FYSipManager.getInstance().routeAudioToSpeaker();
                } else {
                    FYSipManager.getInstance().routeAudioToReceiver();
                }
            } else {
                Logger.logWarn("enableSpeaker failed, not in channel or call.");
            }
        } catch (Exception e1) {
            Logger.reportError("RtcEngine, setEnableSpeaker error:" + e1.getMessage());
        }
    }

    @Override
    public void enableVibrator(boolean enabled) {
        Logger.reportInfo("invoke enableVibrator(), enable=" + enabled);
        // Stores the preference through RingtonePrefs.
        RingtonePrefs.setVibrateEnabled(appContext, enabled);
    }

    @Override
    public void endCall() {
        Logger.reportInfo("invoke endCall()");
        terminateCall();
        IpSetHandler.getInstance(appContext).destroyIpSet();
        IpSetHandler.getInstance(appContext).destroyUpdate();
    }

    @Override
    public String getRing() {
        Logger.reportInfo("invoke getRing()");
        return RingtonePrefs.getRingtone(appContext);
    }

    @Override
    public boolean isInCall() {
        return isSipReady() && FYSipManager.getLc().isIncall();
    }

    @Override
    public boolean isVibratorEnabled() {
        Logger.reportInfo("invoke isVibratorEnabled()");
        return RingtonePrefs.isVibrateEnabled(appContext);
    }

    @Override
    public void joinChannel(String channelName, String uid, FYOptionData option) {
        Logger.reportInfo("invoke joinChannel(), channelId=" + channelName + ", uid=" + uid + ", option=" + option);
        CallType.changeToChannel();
        if (!isSipReady()) {
            reportError(FYErrorCode.JOIN_CHANNEL_ERROR, "Engine not ready");
            return;
        }
        if (!NetUtil.isNetworkConnected(appContext)) {
            reportError(FYErrorCode.JOIN_CHANNEL_ERROR, "Network not connect");
            return;
        }
        if (TextUtils.isEmpty(channelName)) {
            reportError(FYErrorCode.JOIN_CHANNEL_ERROR, "channelId is empty");
            return;
        }

        setChannelUid(uid);
        stopCallFlow = false;
        SdkConfig.channelId = channelName;
        FYSipManager.getInstance().enableCodecOpus(true);
        TaskRunner.joinChannel(this, appContext, channelName, channelUid, option);
    }

    @Override
    public void leaveChannel() {
        Logger.reportInfo("invoke leaveChannel()");
        terminateCall();
    }

    @Override
    public void muteAllAudio(String channelName, boolean mute) {
        Logger.reportInfo("invoke muteAllAudio(), channelId=" + channelName + ", enable=" + mute);
        muteAudioInChannel(channelName, channelUid, "all", mute);
    }

    @Override
    public void muteAudio(String channelName, String uid, boolean mute) {
        Logger.reportInfo("invoke muteAudio(), channelId=" + channelName + ", uid=" + uid + ", enable=" + mute);

        if (TextUtils.isEmpty(uid)) {
            reportError(FYErrorCode.MUTE_ERROR, "uid is empty");
            return;
        }

        muteAudioInChannel(channelName, uid, "single", mute);
    }

    @Override
    public void muteLocalAudio(boolean mute) {
        Logger.reportInfo("invoke muteLocalAudio(), enable=" + mute);
        try {
            if (isInCall()) {
                FYSipCore lc = FYSipManager.getLc();
                lc.muteMic(mute);
            } else {
                Logger.logWarn("muteLocalAudio failed, not in channel or call.");
            }
        } catch (Exception e1) {
            Logger.reportError("RtcEngine, muteLocalAudio error:" + e1.getMessage());
        }
    }

    @Override
    public void muteOtherAudio(String channelName, String uid, boolean mute) {
        Logger.reportInfo("invoke muteOtherAudio(), channelId=" + channelName + ", uid=" + uid + ", enable=" + mute);

        if (TextUtils.isEmpty(uid)) {
            reportError(FYErrorCode.MUTE_ERROR, "uid is empty");
            return;
        }

        muteAudioInChannel(channelName, uid, "other", mute);
    }

    @Override
    public void playDtmf(char c, int duration) {
        Logger.reportInfo("invoke playDtmf(), dtmf=" + c);

        if (!isInCall()) {
            reportError(FYErrorCode.DTMF_SEND_ERROR, "Can not play dtmf when not in call");
            return;
        }
        FYSipCore lc = FYSipManager.getLc();
        lc.playDtmf(c, duration);
    }

    @Override
    public void removeChannelMember(String channelName, String uid) {
        Logger.reportInfo("invoke removeChannelMember(), uid=" + uid);
        if (!isSipReady()) {
            reportError(FYErrorCode.MEMBER_REMOVE_ERROR, "Engine not ready");
            return;
        }
        if (!NetUtil.isNetworkConnected(appContext)) {
            reportError(FYErrorCode.MEMBER_REMOVE_ERROR, "Network not connect");
            return;
        }
        removeMember(channelName, uid, "single");
    }

    @Override
    public int sendDtmf(char c) {
        Logger.reportInfo("invoke sendDtmf(), dtmf=" + c);

        if (!isInCall()) {
            reportError(FYErrorCode.DTMF_SEND_ERROR, "Can not send dtmf when not in call");
            return -11;
        }
        FYSipCore lc = FYSipManager.getLc();
        return lc.sendDtmf(c);
    }

    @Override
    public int sendDtmfs(String dtmfs) {
        Logger.reportInfo("invoke sendDtmf(), dtmf=" + dtmfs);

        if (!isInCall()) {
            reportError(FYErrorCode.DTMF_SEND_ERROR, "Can not send dtmf when not in call");
            return -11;
        }
        FYSipCore lc = FYSipManager.getLc();
        return lc.sendDtmfs(dtmfs);
    }

    @Override
    public void setRing(Uri alert) {
        Logger.reportInfo("invoke setRing(), ringtone=" + alert);
        RingtonePrefs.setRingtone(appContext, alert == null ? "no_ring" : alert.toString());
    }

    @Override
    public void startMonitor(String regionId, String callId) {
        Logger.reportInfo("invoke startMonitor(), channelId=" + regionId + ", uid=" + callId);
        if (!isSipReady()) {
            reportError(FYErrorCode.MONITOR_ERROR, "Engine not ready");
            return;
        }
        if (!NetUtil.isNetworkConnected(appContext)) {
            reportError(FYErrorCode.MONITOR_ERROR, "Network not connect");
            return;
        }

        if (CallType.isChannel()) {
            reportError(FYErrorCode.MONITOR_ERROR, "Already in channel, can not startMonitor");
            return;
        }

        setChannelUid(callId);
        SdkConfig.channelId = regionId;
        TaskRunner.monitor(this, appContext, regionId, channelUid);
    }

    @Override
    public void stopMonitor() {
        Logger.reportInfo("invoke stopMonitor()");
        if (CallType.isChannel()) {
            reportError(FYErrorCode.MONITOR_ERROR, "Already in channel, can not stopMonitor");
            return;
        }

        SdkConfig.channelId = null;
        channelUid = null;
    }

    /**
     * A null or empty uid is replaced by the device id, so channelUid is never empty after this
     * call.
     */
    private void setChannelUid(String uid) {
        if (TextUtils.isEmpty(uid)) {
            channelUid = DeviceId.getDeviceId(appContext);
        } else {
            channelUid = uid;
        }
        Logger.logInfo("====>>> Set UidForChannel: " + channelUid);
    }

    /**
     * Writes host and client id into the static SdkConfig, so the last engine to call this sets
     * them for every engine.
     */
    private void setupMedia(String serverHost, String clientId, FYRtcEventHandler eventHandler) {
        SdkConfig.serverHost = serverHost;
        SdkConfig.clientId = clientId;
        this.eventHandler = eventHandler;
        tcpManager = TcpManager.getInstance().addEventHandler(this.eventHandler);
    }

    /**
     * stopCallFlow is set before the readiness check, so even a failed end still cancels a pending
     * task or probe. Without any call, handleCallEnd(null) reports the end directly.
     */
    private void terminateCall() {
        stopCallFlow = true;

        if (!isSipReady()) {
            reportError(FYErrorCode.CALL_END_ERROR, "FYRtcEngine not ready");
            return;
        }

        FYSipCore lc = FYSipManager.getLc();
        FYSipCall currentCall = lc.getCurrentCall();

        if (currentCall != null) {
            Logger.logInfo("====>>> terminateCall, currentCall != null");
            lc.terminateCall(currentCall);
        } else if (lc.getCallsNb() > 0) {
            Logger.reportInfo("RtcEngine, currentCall is null, CallsNb > 0, terminate all call!");
            lc.terminateAllCalls();
        } else {
            Logger.logInfo("====>>> terminateCall, no call, just handleCallEnd");
            handleCallEnd(null);
        }
    }

    private void setCallUid(String uid) {
        if (TextUtils.isEmpty(uid)) {
            callUid = DeviceId.getDeviceId(appContext);
        } else {
            callUid = uid;
        }
        Logger.logInfo("====>>> Set UidForCall: " + callUid);
    }

    private void reportError(int errorCode, String errorInfo) {
        notifyError(new FYError(errorCode, errorInfo));
    }

    /**
     * Static so CallHandler can call it. A probe with result code 1 passes true, and both the
     * unregister timer and CallReleased pass false.
     */
    static void refreshRegistration(boolean preparing) {
        if (isSipReady()) {
            FYSipManager.getInstance().setRegisterEnabled(preparing);
            FYSipCore lc = FYSipManager.getLc();
            lc.refreshRegisters();
        }
    }

    @Override
    public void dialPstn(String callee, String callId, String calleeDisplayName, FYOptionData option, boolean useOpusCodec) {
        Logger.reportInfo("invoke dialPstn(), calleeNumber=" + callee + ", callerUid=" + callId + ", display=" + calleeDisplayName
                + ", option=" + option);
        CallType.changeToPstn();

        SdkConfig.dialPrefix = "";

        if (!isSipReady()) {
            reportError(FYErrorCode.DIAL_PSTN_ERROR, "Engine not ready");
            return;
        }

        if (!NetUtil.isNetworkConnected(appContext)) {
            reportError(FYErrorCode.DIAL_PSTN_ERROR, "Network not connect");
            return;
        }

        if (TextUtils.isEmpty(callee)) {
            reportError(FYErrorCode.DIAL_PSTN_ERROR, "calleeNumber is empty");
            return;
        }

        setCallUid(callId);
        SdkConfig.callee = callee;
        stopCallFlow = false;
        FYSipManager.getInstance().enableCodecOpus(useOpusCodec);
        TaskRunner.dialPstn(this, appContext, callee, callUid, calleeDisplayName, option);
    }

    /**
     * Checks run in order: channel name, SIP readiness, network. type chooses the scope: "all",
     * "single" or "other".
     */
    private void muteAudioInChannel(String channelName, String uid, String type, boolean enable) {
        if (TextUtils.isEmpty(channelName)) {
            reportError(FYErrorCode.MUTE_ERROR, "channelId is empty");
            return;
        }
        if (!isSipReady()) {
            reportError(FYErrorCode.MUTE_ERROR, "Engine not ready");
            return;
        }
        if (!NetUtil.isNetworkConnected(appContext)) {
            reportError(FYErrorCode.MUTE_ERROR, "Network not connect");
            return;
        }
        TaskRunner.mute(this, appContext, channelName, uid, type, enable);
    }

    /**
     * Has no checks of its own. destroyChannel and removeChannelMember check readiness and network
     * before calling it.
     */
    private void removeMember(String channelName, String uid, String type) {
        TaskRunner.hangup(this, appContext, channelName, uid, type);
    }

    /**
     * Needs at least one of ip or prefix. For PSTN calls a non-empty ip is matched to a prefix and
     * takes priority over the prefix argument. Prefix "9" and region "123" dial "9123". Other call
     * types dial region unchanged.
     */
    public void startOutgoingCall(String region, String callId, String ip, String prefix) {
        if (!isSipReady()) {
            notifyError(new FYError(FYErrorCode.CALL_OUTGOING_ERROR, "Engine not ready"));
            return;
        }
        if (TextUtils.isEmpty(region)) {
            notifyError(new FYError(FYErrorCode.CALL_OUTGOING_ERROR, "Callee is empty"));
            return;
        }
        if (TextUtils.isEmpty(callId)) {
            notifyError(new FYError(FYErrorCode.CALL_OUTGOING_ERROR, "CallId is empty"));
            return;
        }
        if( TextUtils.isEmpty(ip) && TextUtils.isEmpty(prefix)){
            notifyError(new FYError(300016, "Network Error"));
            return;
        }

        Logger.reportInfo("RtcEngine, newOutgoingCall [" + CallType.getStateName() + "] , callee:" + region + ", callId:" + callId + ", bestIp: " + ip);

        if (CallType.isPstn()) {
            String sipPrefix = prefix;
            if (!TextUtils.isEmpty(ip)) {
                sipPrefix = SdkConfig.matchServerRule(ip);
            }
            Logger.logInfo("Get access point prefix: " + sipPrefix);
            region = sipPrefix + region;
        }

        try {
            FYSipAddress address = FYSipManager.getLc().interpretUrl(region);
            boolean isLowBandwidth = !NetworkUtils.isNetworkAvailable(appContext);
            // Any exception while building the address or inviting becomes one CALL_OUTGOING_ERROR
            // event. The message is logged only.
            CallInviter.getInstance().makeCall(address, SdkConfig.callId, callUid,
                    SdkConfig.maxDuration, false, isLowBandwidth, callId);
        } catch (Exception e) {
            Logger.reportError("RtcEngine, newOutgoingCall error:" + e.getMessage());
            reportError(FYErrorCode.CALL_OUTGOING_ERROR, "Call outgoing error");
        }
    }

    @Override
    public void onTaskError(int taskId, FYError error) {
        Logger.reportError("RtcEngine, " + TaskNames.taskName(taskId) + ", onTaskFailed=" + error);
        if (taskId == 12 || taskId == 14
                || taskId == 15) {
            CallType.changeToIdle();
            stopCallFlow = false;
            SdkConfig.callId = null;
        }
        calleePreparing = false;
        notifyError(error);
    }

    @Override
    public void onTaskSuccess(int taskId, BaseTask task) {
        Logger.logInfo(TaskNames.taskName(taskId) + " onTaskSuccess");
        if (taskId == 14 || taskId == 15 || taskId == 12
                || taskId == 13 || taskId == 22) {
            if (stopCallFlow) {
                Logger.reportInfo("RtcEngine, ====>>> mStopCallFlow true in TaskSuccess, return.");
                // Clearing the flag here means only this one pending step is dropped, and the next
                // flow starts unblocked.
                stopCallFlow = false;
                return;
            }

            FYSipManager.getInstance().setAccount(SdkConfig.vosUserId, SdkConfig.vosUserPwd, SdkConfig.sipCallee);
            FYSipManager.getInstance().applyAccount();

            // Only a task 15 with a stored prefix dials directly. Clearing the prefix afterwards
            // sends the next task 15 to the probe path unless dialPstn sets it again.
            if (taskId == 15 && !TextUtils.isEmpty(SdkConfig.dialPrefix)) {
                startOutgoingCall(SdkConfig.sipCallee, SdkConfig.callId, "", SdkConfig.dialPrefix);
                SdkConfig.dialPrefix = "";
            } else if (taskId == 13) {
                // Result code 1 makes onProbeResult turn registration on instead of placing a
                // call.
                ProbeManager.getInstance().setProbeListener(this).
                        setResultCode(1).startProbe();
            } else {
                ProbeManager.getInstance().setProbeListener(this).
                        setResultCode(2).startProbe();
            }
        } else if (taskId == 16) {
            if (eventHandler != null) {
                eventHandler.onDialBackSuccess();
            }
        } else if (taskId == 20) {
            Logger.logDebug("== monitor success, startRecvTcpMsg tcp:" + SdkConfig.callAddress);
            tcpManager.startRecvTcpMsg();
            if (eventHandler != null) {
                eventHandler.onMonitorSuccess(SdkConfig.channelId, channelUid);
            }
        }
    }

    @Override
    public void onProbeResult(int resultCode, String bestIp) {
        Logger.logDebug("===>>> onProbeFinished, action=" + resultCode + ", bestIp=" + bestIp);

        if (resultCode == 2) {
            if (stopCallFlow) {
                Logger.reportInfo("RtcEngine, ====>>> mStopCallFlow true in onProbeFinished, return.");
                stopCallFlow = false;
            } else {
                startOutgoingCall(SdkConfig.sipCallee, SdkConfig.callId, bestIp, "");
            }
        } else if (resultCode == 1) {
            // Registering brings the callee online. The RegistrationOk that follows raises
            // onCalleePrepareSuccess and schedules the unregister message -2.
            refreshRegistration(true);
        } else {
            Logger.reportWarn("RtcEngine, onProbeFinished, unknown action " + resultCode);
        }
        ProbeManager.getInstance().setProbeListener(null);
    }

    private void reportSipError(String message) {
        // Default when the message matches no case, including a null message, since every
        // comparison is made on the literal.
        int errorCode = FYErrorCode.CALL_ERROR;
        if ("Call declined".equalsIgnoreCase(message)) {
            errorCode = FYErrorCode.CALL_DECLINED;
        } else if ("Not Online".equals(message)) {
            errorCode = FYErrorCode.CALL_NOT_ONLINE;
        } else if ("Gone".equalsIgnoreCase(message)) {
            errorCode = FYErrorCode.CALL_NO_ANSWER;
        } else if ("Busy here".equalsIgnoreCase(message)) {
            errorCode = FYErrorCode.CALL_BUSY_HERE;
        } else if ("Not Found".equalsIgnoreCase(message)) {
            errorCode = FYErrorCode.CALL_NOT_FOUND;
        } else if ("Forbidden".equalsIgnoreCase(message)) {
            errorCode = FYErrorCode.CALL_FORBIDDEN;
        } else if ("Temporarily unavailable".equalsIgnoreCase(message)) {
            errorCode = FYErrorCode.CALL_TEMPORARILY_UNAVAILABLE;
        } else if ("Request Timeout".equalsIgnoreCase(message)) {
            errorCode = FYErrorCode.CALL_REQUEST_TIMEOUT;
        } else if ("Service Unavailable".equalsIgnoreCase(message)) {
            errorCode = FYErrorCode.CALL_SERVICE_UNAVAILABLE;
        } else if ("Interval too brief".equalsIgnoreCase(message)) {
            errorCode = FYErrorCode.CALL_INTERVAL_TOO_BRIEF;
        } else if ("Request terminated".equalsIgnoreCase(message)) {
            errorCode = FYErrorCode.CALL_REQUEST_TERMINATED;
        }
        // The raw SIP message goes with the mapped code as the error text.
        notifyError(new FYError(errorCode, message));
    }

    private void notifyError(FYError error) {
        // Errors are dropped when no handler is set, for example after release.
        if (eventHandler != null) {
            eventHandler.onError(error);
        }
    }

    /**
     * call is null when terminateCall found no SIP call. The handler's onCallEnd then receives
     * null.
     */
    private void handleCallEnd(FYSipCall call) {
        if (eventHandler != null) {
            Logger.logDebug("--- handleCallEnd, callType=" + CallType.getStateName());
            if (CallType.isChannel()) {
                Logger.logDebug("========###======>>>> CALL_CHANNEL handleCallEnd");
                eventHandler.onLeaveChannel();
            } else {
                eventHandler.onCallEnd(call);
            }
        }
    }

    /**
     * Does nothing after release has cleared callHandler.
     */
    private void cancelDelayedMessage(int what) {
        // Checks for a pending message before removing it, and does nothing once the handler is
        // gone.
        if (callHandler != null && callHandler.hasMessages(what)) {
            callHandler.removeMessages(what);
        }
    }
}
