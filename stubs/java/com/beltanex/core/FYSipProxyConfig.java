/* Stand-in for the SIP/media engine (native core) behind com.beltanex.core: plain Java, called members only. */
package com.beltanex.core;

public class FYSipProxyConfig {
    final String identity;
    final String password;
    final String domain;
    private boolean registerEnabled;
    private boolean editing;

    FYSipProxyConfig(String identity, String password, String domain) {
        this.identity = identity;
        this.password = password;
        this.domain = domain;
    }

    public String getIdentity() {
        return identity;
    }

    public String getDomain() {
        return domain;
    }

    public boolean registerEnabled() {
        return registerEnabled;
    }

    public FYSipProxyConfig edit() {
        editing = true;
        return this;
    }

    public FYSipProxyConfig enableRegister(boolean enable) {
        registerEnabled = enable;
        return this;
    }

    public void done() {
        editing = false;
    }
}
