/*
 * Adds a SIP account to a given core. The builder's setters return the builder so they can be
 * chained, and saveNewAccount then checks the fields and creates the proxy config.
 */
package com.beltanex.base;

import com.beltanex.core.FYSipCore;
import com.beltanex.core.FYSipCoreException;
import com.beltanex.core.FYSipProxyConfig;

/** SIP account settings kept in the core. */
public class FYSipPreferences {

    /** Builds a SIP account and adds it to the core as its default proxy config. */
    public static class AccountBuilder {
        private final FYSipCore core;
        private String username;
        private String password;
        private String domain;

        public AccountBuilder(FYSipCore core) {
            this.core = core;
        }

        public AccountBuilder setUsername(String username) {
            this.username = username;
            return this;
        }

        public AccountBuilder setPassword(String password) {
            this.password = password;
            return this;
        }

        public AccountBuilder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public void saveNewAccount() throws FYSipCoreException {
            // Only null is rejected, so empty strings pass. A null password is allowed.
            if (username == null || domain == null) {
                throw new FYSipCoreException("Skipping account save: username or domain not provided");
            }
            FYSipProxyConfig config = core.createProxyConfig(username, password, domain);
            // Registration is always off for accounts saved here, unlike
            // FYSipManager.applyAccount, which uses its stored register flag.
            config.edit().enableRegister(false).done();
            core.addProxyConfig(config);
        }
    }
}
