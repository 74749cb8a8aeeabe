/* Stand-in for the SIP/media engine (native core) behind com.beltanex.core: plain Java, called members only. */
package com.beltanex.core;

public class SipAddressFactory {
    private static SipAddressFactory instance;

    public static synchronized void init() {
        if (instance == null) {
            instance = new SipAddressFactory();
        }
    }

    public static synchronized SipAddressFactory instance() {
        init();
        return instance;
    }

    public FYSipAddress createAddress(String address) {
        return FYSipAddress.parse(address, null);
    }
}
