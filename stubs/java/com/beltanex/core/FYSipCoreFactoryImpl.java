/* Stand-in for the SIP/media engine (native core) behind com.beltanex.core: plain Java, called members only. */
package com.beltanex.core;

public class FYSipCoreFactoryImpl {
    private static FYSipCoreFactoryImpl instance;
    private static SipFarEnd farEnd = SipFarEnd.THIS_MACHINE;

    public static synchronized void init() {
        if (instance == null) {
            instance = new FYSipCoreFactoryImpl();
        }
    }

    public static synchronized FYSipCoreFactoryImpl instance() {
        init();
        return instance;
    }

    public static void setFarEnd(SipFarEnd end) {
        farEnd = end == null ? SipFarEnd.THIS_MACHINE : end;
    }

    static SipFarEnd farEnd() {
        return farEnd;
    }

    public FYSipCore createCore(FYSipCoreListenerBase listener, FYSipLogHandler logHandler) {
        StandInSipCore core = new StandInSipCore(logHandler);
        if (listener != null) {
            core.addListener(listener);
        }
        return core;
    }
}
