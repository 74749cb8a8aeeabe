/* Stand-in for the SIP/media engine (native core) behind com.beltanex.core: plain Java, called members only. */
package com.beltanex.core;

/** Callbacks of the core, called on the main thread as the core's state changes. */
public class FYSipCoreListenerBase {
    public void callState(FYSipCore lc, FYSipCall call, FYSipCall.State state, String message) {
    }

    public void registrationState(FYSipCore lc, FYSipProxyConfig config, FYSipCore.RegistrationState state, String message) {
    }

    public void publishStateChanged(FYSipCore lc, FYSipEvent event, PublishState state, String body) {
    }

    public void dtmfReceived(FYSipCore lc, FYSipCall call, int dtmf) {
    }
}
