/* Stand-in for the SIP/media engine (native core) behind com.beltanex.core: plain Java, called members only. */
package com.beltanex.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A core with no media: its calls move through the states a SIP core reports (OutgoingInit,
 * OutgoingRinging, Connected, StreamsRunning, CallEnd, CallReleased; IncomingReceived when the far
 * end sends an INVITE), on the main looper, as the far end (SipFarEnd) answers.
 */
public class StandInSipCore implements FYSipCore {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<FYSipCoreListenerBase> listeners = new CopyOnWriteArrayList<>();
    private final List<FYSipCall> calls = new ArrayList<>();
    private final List<FYSipProxyConfig> proxyConfigs = new ArrayList<>();
    private final FYSipLogHandler logHandler;
    private Transports transports = new Transports(5060, 5060, 0);
    private boolean micMuted;
    private boolean speakerEnabled;
    private boolean singlePort;
    private boolean annexb;
    private final StringBuilder sentDtmfs = new StringBuilder();

    StandInSipCore(FYSipLogHandler logHandler) {
        this.logHandler = logHandler;
    }

    private void log(String msg) {
        if (logHandler != null) {
            logHandler.log("core", 4, "StandInSipCore", msg, null);
        }
    }

    private void setState(final FYSipCall call, final FYSipCall.State state, final String message) {
        handler.post(() -> {
            if (call.state == FYSipCall.State.CallReleased) {
                return;
            }
            if ((call.state == FYSipCall.State.CallEnd || call.state == FYSipCall.State.Error)
                    && state != FYSipCall.State.CallReleased) {
                return;
            }
            call.state = state;
            log("call " + call.getCallId() + " -> " + state + " (" + message + ")");
            FYSipCoreFactoryImpl.farEnd().callState(call, state);
            if (state == FYSipCall.State.CallReleased) {
                synchronized (calls) {
                    calls.remove(call);
                }
            }
            for (FYSipCoreListenerBase l : listeners) {
                l.callState(this, call, state, message);
            }
        });
    }

    private void endCall(FYSipCall call, String reason) {
        setState(call, FYSipCall.State.CallEnd, reason);
        setState(call, FYSipCall.State.CallReleased, "Call released");
    }

    /** An INVITE from the far end to this core's registered account. */
    public FYSipCall receiveInvite(String from, FYSipCallParams remoteParams) {
        FYSipCall call = new FYSipCall(UUID.randomUUID().toString(), CallDirection.INCOMING,
                FYSipAddress.parse(from, null), new FYSipCallParams(remoteParams));
        synchronized (calls) {
            calls.add(call);
        }
        setState(call, FYSipCall.State.IncomingReceived, "Incoming call");
        return call;
    }

    /** A BYE (or CANCEL) from the far end. */
    public void receiveBye(FYSipCall call, String reason) {
        endCall(call, reason == null ? "Call terminated" : reason);
    }

    public String getSentDtmfs() {
        return sentDtmfs.toString();
    }

    @Override
    public void addListener(FYSipCoreListenerBase listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(FYSipCoreListenerBase listener) {
        listeners.remove(listener);
    }

    @Override
    public FYSipCallParams createCallParams(FYSipCall call) {
        return new FYSipCallParams(call == null ? null : call.currentParams);
    }

    @Override
    public FYSipCallParams createDefaultCallParameters() {
        return new FYSipCallParams();
    }

    @Override
    public void enableSinglePort(boolean enable) {
        singlePort = enable;
    }

    @Override
    public void enableAnnexb(boolean enable) {
        annexb = enable;
    }

    @Override
    public FYSipCall[] getCalls() {
        synchronized (calls) {
            return calls.toArray(new FYSipCall[0]);
        }
    }

    @Override
    public int getCallsNb() {
        synchronized (calls) {
            return calls.size();
        }
    }

    @Override
    public FYSipCall getCurrentCall() {
        synchronized (calls) {
            for (FYSipCall call : calls) {
                if (call.state != FYSipCall.State.IncomingReceived && call.state != FYSipCall.State.Paused) {
                    return call;
                }
            }
        }
        return null;
    }

    @Override
    public FYSipCall inviteAddressWithParams(FYSipAddress to, FYSipCallParams params, String callId) throws FYSipCoreException {
        if (to == null) {
            throw new FYSipCoreException("no address");
        }
        final FYSipCall call = new FYSipCall(callId == null || callId.isEmpty() ? UUID.randomUUID().toString() : callId,
                CallDirection.OUTGOING, to, null);
        call.currentParams = new FYSipCallParams(params);
        synchronized (calls) {
            calls.add(call);
        }
        setState(call, FYSipCall.State.OutgoingInit, "Starting outgoing call");
        setState(call, FYSipCall.State.OutgoingProgress, "Outgoing call in progress");
        final SipFarEnd farEnd = FYSipCoreFactoryImpl.farEnd();
        final String refused = farEnd.invite(call, call.currentParams);
        setState(call, FYSipCall.State.OutgoingRinging, "Remote ringing");
        handler.postDelayed(() -> {
            if (call.state != FYSipCall.State.OutgoingRinging) {
                return;
            }
            if ("Call declined".equals(refused)) {
                // A 603 Decline ends the call; any other final failure is a call error.
                endCall(call, refused);
            } else if (refused != null) {
                setState(call, FYSipCall.State.Error, refused);
                setState(call, FYSipCall.State.CallReleased, "Call released");
            } else {
                setState(call, FYSipCall.State.Connected, "Connected");
                setState(call, FYSipCall.State.StreamsRunning, "Streams running");
            }
        }, farEnd.ringMillis());
        return call;
    }

    @Override
    public FYSipAddress interpretUrl(String url) throws FYSipCoreException {
        if (url == null || url.isEmpty()) {
            throw new FYSipCoreException("empty url");
        }
        FYSipProxyConfig config = getDefaultProxyConfig();
        return FYSipAddress.parse(url, config == null ? null : config.domain);
    }

    @Override
    public boolean isIncall() {
        return getCallsNb() > 0;
    }

    @Override
    public void acceptCallWithParams(FYSipCall call, FYSipCallParams params) throws FYSipCoreException {
        if (call == null || call.state != FYSipCall.State.IncomingReceived) {
            throw new FYSipCoreException("no incoming call");
        }
        call.currentParams = new FYSipCallParams(params);
        setState(call, FYSipCall.State.Connected, "Connected");
        setState(call, FYSipCall.State.StreamsRunning, "Streams running");
    }

    @Override
    public void addProxyConfig(FYSipProxyConfig config) {
        proxyConfigs.add(config);
    }

    @Override
    public FYSipProxyConfig createProxyConfig(String identity, String password, String domain) {
        return new FYSipProxyConfig(identity, password, domain);
    }

    @Override
    public FYSipProxyConfig getDefaultProxyConfig() {
        return proxyConfigs.isEmpty() ? null : proxyConfigs.get(proxyConfigs.size() - 1);
    }

    @Override
    public FYSipProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new FYSipProxyConfig[0]);
    }

    @Override
    public void removeProxyConfig(FYSipProxyConfig config) {
        proxyConfigs.remove(config);
    }

    @Override
    public void refreshRegisters() {
        for (final FYSipProxyConfig config : getProxyConfigList()) {
            final boolean enable = config.registerEnabled();
            final String failure = FYSipCoreFactoryImpl.farEnd().register(this, config, enable);
            handler.post(() -> {
                RegistrationState state = failure != null ? RegistrationState.RegistrationFailed
                        : enable ? RegistrationState.RegistrationOk : RegistrationState.RegistrationCleared;
                for (FYSipCoreListenerBase l : listeners) {
                    l.registrationState(this, config, state, failure != null ? failure : "Registration " + state);
                }
            });
        }
    }

    @Override
    public Transports getSignalingTransportPorts() {
        return new Transports(transports.udp, transports.tcp, transports.tls);
    }

    @Override
    public void setSignalingTransportPorts(Transports transports) {
        this.transports = new Transports(transports.udp, transports.tcp, transports.tls);
    }

    @Override
    public boolean isMicMuted() {
        return micMuted;
    }

    @Override
    public void muteMic(boolean mute) {
        micMuted = mute;
    }

    @Override
    public boolean isSpeakerEnabled() {
        return speakerEnabled;
    }

    @Override
    public void enableSpeaker(boolean enable) {
        speakerEnabled = enable;
    }

    @Override
    public boolean needsEchoCanceler() {
        return true;
    }

    @Override
    public void playDtmf(char dtmf, int duration) {
        log("play dtmf " + dtmf);
    }

    @Override
    public int sendDtmf(char dtmf) {
        if (getCurrentCall() == null) {
            return -1;
        }
        sentDtmfs.append(dtmf);
        return 0;
    }

    @Override
    public int sendDtmfs(String dtmfs) {
        if (getCurrentCall() == null) {
            return -1;
        }
        sentDtmfs.append(dtmfs);
        return 0;
    }

    @Override
    public void pauseAllCalls() {
        for (FYSipCall call : getCalls()) {
            if (call.state == FYSipCall.State.StreamsRunning || call.state == FYSipCall.State.Connected) {
                setState(call, FYSipCall.State.Pausing, "Pausing");
                setState(call, FYSipCall.State.Paused, "Paused");
            }
        }
    }

    @Override
    public boolean resumeCall(FYSipCall call) {
        if (call == null || call.state != FYSipCall.State.Paused) {
            return false;
        }
        setState(call, FYSipCall.State.Resuming, "Resuming");
        setState(call, FYSipCall.State.StreamsRunning, "Streams running");
        return true;
    }

    @Override
    public void terminateCall(FYSipCall call) {
        if (call != null) {
            // A call ended on this phone, ringing or not, ends as terminated here; "Call declined"
            // is the far end's refusal of an outgoing call.
            endCall(call, "Call terminated");
        }
    }

    @Override
    public void terminateAllCalls() {
        for (FYSipCall call : getCalls()) {
            terminateCall(call);
        }
    }

    @Override
    public void updateCall(FYSipCall call, FYSipCallParams params) {
        if (call != null) {
            call.currentParams = new FYSipCallParams(params);
        }
    }

    @Override
    public FYSipEvent publish(FYSipAddress to, final String eventName, int expires, FYSipContentImpl body) {
        final FYSipEvent event = new FYSipEvent(eventName);
        final String reply = FYSipCoreFactoryImpl.farEnd().publish(to == null ? null : to.asStringUriOnly(), eventName,
                body == null ? null : body.getDataAsString());
        handler.post(() -> {
            for (FYSipCoreListenerBase l : listeners) {
                l.publishStateChanged(this, event, reply == null ? PublishState.Error : PublishState.Ok, reply);
            }
        });
        return event;
    }

    @Override
    public void destroy() {
        terminateAllCalls();
        listeners.clear();
    }
}
