/* Stand-in for the SIP/media engine (native core) behind com.beltanex.core: plain Java, called members only. */
package com.beltanex.core;

/** A SIP address "Display" <sip:user@domain>, parsed from the text the callers give. */
public class FYSipAddress {
    private String displayName;
    private String username;
    private String domain;

    FYSipAddress(String displayName, String username, String domain) {
        this.displayName = displayName;
        this.username = username;
        this.domain = domain;
    }

    static FYSipAddress parse(String text, String defaultDomain) {
        String s = text.trim();
        String display = null;
        int lt = s.indexOf('<');
        if (lt >= 0) {
            display = s.substring(0, lt).trim().replace("\"", "");
            if (display.isEmpty()) {
                display = null;
            }
            s = s.substring(lt + 1, s.indexOf('>', lt));
        }
        if (s.startsWith("sip:")) {
            s = s.substring(4);
        }
        int at = s.indexOf('@');
        String user = at >= 0 ? s.substring(0, at) : s;
        String domain = at >= 0 ? s.substring(at + 1) : defaultDomain;
        return new FYSipAddress(display, user, domain);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUserName() {
        return username;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String asStringUriOnly() {
        return "sip:" + username + (domain == null || domain.isEmpty() ? "" : "@" + domain);
    }

    public String asString() {
        return displayName == null ? "<" + asStringUriOnly() + ">" : "\"" + displayName + "\" <" + asStringUriOnly() + ">";
    }

    @Override
    public String toString() {
        return asString();
    }
}
