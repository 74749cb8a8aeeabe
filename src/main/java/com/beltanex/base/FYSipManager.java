/*
 * A lazily made singleton: createInstance builds it, getInstance returns it and throws until it
 * exists, and destroy tears down the core, drops every listener and clears the instance, so the
 * next createInstance builds a fresh core. Account data from setAccount reaches the core only when
 * applyAccount rebuilds the proxy configs, taking the register flag kept by setRegisterEnabled.
 * Core callbacks fan out to every registered CallEventListener. The one exception is an incoming
 * call that arrives while the static phone-idle flag is false: it is hung up before any listener
 * hears of it.
 */
package com.beltanex.base;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;

import com.beltanex.core.FYSipCall;
import com.beltanex.core.FYSipCallParams;
import com.beltanex.core.FYSipCore;
import com.beltanex.core.FYSipCoreException;
import com.beltanex.core.FYSipCoreFactoryImpl;
import com.beltanex.core.FYSipCoreListenerBase;
import com.beltanex.core.FYSipEvent;
import com.beltanex.core.FYSipProxyConfig;
import com.beltanex.core.PublishState;
import com.beltanex.sdk.engine.SdkConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Owns the process-wide SIP core: creates it, keeps the account, routes audio and hands the core's
 * call, registration, publish and DTMF events on to the SDK's CallEventListeners.
 */
public class FYSipManager extends FYSipCoreListenerBase {
    private static FYSipManager instance;
    /**
     * Static, so it outlives destroy and applies to any later instance. It starts true, so
     * incoming calls pass until setPhoneIdle(false) is called.
     */
    private static boolean phoneIdle = true;

    private final Context context;
    private final AudioManager audioManager;
    private FYSipCore core;
    /**
     * Copy-on-write: each dispatch loop iterates a snapshot, so a listener may add or remove
     * listeners from inside a callback without a ConcurrentModificationException.
     */
    private final List<CallEventListener> listeners = new CopyOnWriteArrayList<>();
    private String username;
    private String password;
    private String displayName;
    private boolean registerEnabled;
    private boolean prepared;
    private boolean opusEnabled = true;
    private int ptime;
    private int bitrateLimit;
    /**
     * Default DTMF mode. setDtmfSendType replaces it only with a non-empty value.
     */
    private String dtmfSendType = "rfc2833";

    private FYSipManager(Context context) {
        // Keeps the application context, so the singleton does not hold on to whatever narrower
        // context the caller passed.
        this.context = context.getApplicationContext();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // The factory is initialised before instance() is used. This object is passed to the core
        // as its listener, which is how callState and the other overrides get called.
        FYSipCoreFactoryImpl.init();
        core = FYSipCoreFactoryImpl.instance().createCore(this, new SipLogBridge());
    }

    public static synchronized boolean isInstantiated() {
        return instance != null;
    }

    /**
     * Repeat calls return the first instance and ignore the context they pass.
     */
    public static synchronized FYSipManager createInstance(Context context) {
        if (instance == null) {
            instance = new FYSipManager(context);
        }
        return instance;
    }

    public static synchronized FYSipManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("FYSipManager should be created before used");
        }
        return instance;
    }

    /**
     * Returns null before createInstance or after destroy, where getInstance would throw.
     */
    public static synchronized FYSipCore getLc() {
        return instance == null ? null : instance.core;
    }

    public static synchronized boolean isReady() {
        return instance != null && instance.core != null;
    }

    /** Same as isReady. */
    public static boolean isCoreReady() {
        return isReady();
    }

    public static void setPhoneIdle(boolean idle) {
        phoneIdle = idle;
    }

    public static boolean isPhoneIdle() {
        return phoneIdle;
    }

    public void addListener(CallEventListener listener) {
        // contains uses equals, so registering the same listener twice keeps one entry and one
        // call per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CallEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Locks this object, then the class lock. Afterwards getLc returns null and isReady returns
     * false until createInstance runs again.
     */
    public synchronized void destroy() {
        if (core != null) {
            core.destroy();
            core = null;
        }
        listeners.clear();
        synchronized (FYSipManager.class) {
            instance = null;
        }
    }

    public boolean hasBuiltInEchoCanceller() {
        // Also false when there is no core.
        return core != null && !core.needsEchoCanceler();
    }

    public boolean acceptCallWithParams(FYSipCall call, FYSipCallParams params) {
        // Returns false for a null call, a missing core or a FYSipCoreException; the caller gets
        // no error detail.
        if (call == null || core == null) {
            return false;
        }
        try {
            core.acceptCallWithParams(call, params);
            return true;
        } catch (FYSipCoreException e) {
            return false;
        }
    }

    public void enableCodecOpus(boolean enable) {
        opusEnabled = enable;
    }

    public void routeAudioToSpeaker() {
        // Sets both the platform speakerphone and the core's speaker flag so they agree; core must
        // be non-null here.
        audioManager.setSpeakerphoneOn(true);
        core.enableSpeaker(true);
    }

    public void routeAudioToReceiver() {
        audioManager.setSpeakerphoneOn(false);
        core.enableSpeaker(false);
    }

    public void setRegisterEnabled(boolean enable) {
        registerEnabled = enable;
        // The flag is stored even when no default proxy config exists, so a later applyAccount
        // still applies it.
        FYSipProxyConfig config = core.getDefaultProxyConfig();
        if (config != null) {
            config.edit().enableRegister(enable).done();
        }
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setAccount(String username, String password, String displayName) {
        this.username = username;
        this.password = password;
        this.displayName = displayName;
    }

    /** Replaces the core's proxy configs by one for the stored account at the SDK's SIP address. */
    public void applyAccount() {
        // A null or empty username leaves the existing proxy configs untouched.
        if (TextUtils.isEmpty(username)) {
            return;
        }
        for (FYSipProxyConfig config : core.getProxyConfigList()) {
            core.removeProxyConfig(config);
        }
        FYSipProxyConfig config = core.createProxyConfig(username, password, SdkConfig.getSipAddress());
        // Uses the flag from setRegisterEnabled, which is false until that method is called.
        config.edit().enableRegister(registerEnabled).done();
        core.addProxyConfig(config);
    }

    public void setupPtime(int ptime) {
        this.ptime = ptime;
    }

    public void setupBitrateLimit(int limit) {
        this.bitrateLimit = limit;
    }

    public void setDtmfSendType(String type) {
        // Null or empty input is ignored and the previous mode stays.
        if (!TextUtils.isEmpty(type)) {
            dtmfSendType = type;
        }
    }

    /** Back to the DTMF mode the SDK's config names. */
    public void setDefalutDtmfSendType() {
        // If the configured type is empty, the current mode is kept.
        setDtmfSendType(SdkConfig.dtmfType);
    }

    public String getDtmfSendType() {
        return dtmfSendType;
    }

    @Override
    public void callState(FYSipCore lc, FYSipCall call, FYSipCall.State state, String message) {
        // A call that rings while the phone is busy is terminated here, and listeners never get
        // its IncomingReceived. Later states for it, and all other states, still go through the
        // loop below.
        if (state == FYSipCall.State.IncomingReceived && !phoneIdle) {
            lc.terminateCall(call);
            return;
        }
        for (CallEventListener listener : listeners) {
            listener.onCallStateChanged(call, state, message);
        }
    }

    @Override
    public void registrationState(FYSipCore lc, FYSipProxyConfig config, FYSipCore.RegistrationState state, String message) {
        for (CallEventListener listener : listeners) {
            listener.onRegistrationStateChanged(config, state, message);
        }
    }

    @Override
    public void publishStateChanged(FYSipCore lc, FYSipEvent event, PublishState state, String body) {
        for (CallEventListener listener : listeners) {
            listener.onPublishStateChanged(event, state, body);
        }
    }

    @Override
    public void dtmfReceived(FYSipCore lc, FYSipCall call, int dtmf) {
        // Only the digit code is passed on; the call it came from is not.
        for (CallEventListener listener : listeners) {
            listener.onDtmfReceived(dtmf);
        }
    }
}
