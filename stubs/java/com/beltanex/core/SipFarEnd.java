/* Stand-in for the SIP/media engine (native core) behind com.beltanex.core: plain Java, called members only. */
package com.beltanex.core;

/**
 * The far end of the stand-in core: the registrar, the media server answering PUBLISH and the
 * called party. The default one is this machine: it accepts registrations, names 127.0.0.1 as
 * media server and answers every INVITE after a short ring. The calling SDK's server stand-in
 * sets its own (FYSipCoreFactoryImpl.setFarEnd).
 */
public interface SipFarEnd {
    /** @return null when the registration is accepted, else the failure reason. */
    String register(StandInSipCore core, FYSipProxyConfig config, boolean enable);

    /** @return the body of the 200 answer, or null when the PUBLISH fails. */
    String publish(String to, String eventName, String body);

    /** @return null when the called party answers, else the reason it ends the call with. */
    String invite(FYSipCall call, FYSipCallParams params);

    /** Milliseconds the called party rings before it answers. */
    long ringMillis();

    /** A call of this core reached the state (Connected, CallEnd ...), as the far end sees it. */
    default void callState(FYSipCall call, FYSipCall.State state) {
    }

    SipFarEnd THIS_MACHINE = new SipFarEnd() {
        @Override
        public String register(StandInSipCore core, FYSipProxyConfig config, boolean enable) {
            return null;
        }

        @Override
        public String publish(String to, String eventName, String body) {
            return "media-ip-filter".equals(eventName) ? "ip=127.0.0.1" : "";
        }

        @Override
        public String invite(FYSipCall call, FYSipCallParams params) {
            return null;
        }

        @Override
        public long ringMillis() {
            return 300;
        }
    };
}
