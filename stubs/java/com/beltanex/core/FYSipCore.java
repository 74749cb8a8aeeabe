/* Stand-in for the SIP/media engine (native core) behind com.beltanex.core: plain Java, called members only. */
package com.beltanex.core;

public interface FYSipCore {
    enum RegistrationState {
        RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed
    }

    class Transports {
        public int udp;
        public int tcp;
        public int tls;

        public Transports() {
        }

        public Transports(int udp, int tcp, int tls) {
            this.udp = udp;
            this.tcp = tcp;
            this.tls = tls;
        }
    }

    void addListener(FYSipCoreListenerBase listener);

    void removeListener(FYSipCoreListenerBase listener);

    FYSipCallParams createCallParams(FYSipCall call);

    FYSipCallParams createDefaultCallParameters();

    void enableSinglePort(boolean enable);

    void enableAnnexb(boolean enable);

    FYSipCall[] getCalls();

    int getCallsNb();

    FYSipCall getCurrentCall();

    FYSipCall inviteAddressWithParams(FYSipAddress to, FYSipCallParams params, String callId) throws FYSipCoreException;

    FYSipAddress interpretUrl(String url) throws FYSipCoreException;

    boolean isIncall();

    void acceptCallWithParams(FYSipCall call, FYSipCallParams params) throws FYSipCoreException;

    void addProxyConfig(FYSipProxyConfig config);

    FYSipProxyConfig createProxyConfig(String identity, String password, String domain);

    FYSipProxyConfig getDefaultProxyConfig();

    FYSipProxyConfig[] getProxyConfigList();

    void removeProxyConfig(FYSipProxyConfig config);

    void refreshRegisters();

    Transports getSignalingTransportPorts();

    void setSignalingTransportPorts(Transports transports);

    boolean isMicMuted();

    void muteMic(boolean mute);

    boolean isSpeakerEnabled();

    void enableSpeaker(boolean enable);

    boolean needsEchoCanceler();

    void playDtmf(char dtmf, int duration);

    int sendDtmf(char dtmf);

    int sendDtmfs(String dtmfs);

    void pauseAllCalls();

    boolean resumeCall(FYSipCall call);

    void terminateCall(FYSipCall call);

    void terminateAllCalls();

    void updateCall(FYSipCall call, FYSipCallParams params);

    FYSipEvent publish(FYSipAddress to, String eventName, int expires, FYSipContentImpl body);

    void destroy();
}
