/*
 * Base for receivers of SIP core events (call state, registration, publish state, incoming DTMF
 * digits); every callback has an empty body, so a subclass overrides only the events it needs.
 */
package com.beltanex.base;

import com.beltanex.core.FYSipCall;
import com.beltanex.core.FYSipCore;
import com.beltanex.core.FYSipEvent;
import com.beltanex.core.FYSipProxyConfig;
import com.beltanex.core.PublishState;

public abstract class CallEventListener {
    public void onCallStateChanged(FYSipCall call, FYSipCall.State callState, String message){
    }

    public void onRegistrationStateChanged(FYSipProxyConfig config, FYSipCore.RegistrationState state, String message){
    }

    public void onPublishStateChanged(FYSipEvent event, PublishState state, String message){
    }

    public void onDtmfReceived(int dtmf){
    }
}
