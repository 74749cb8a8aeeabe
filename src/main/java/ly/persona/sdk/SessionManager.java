/*
 * Keeps one process-wide session. loadSession fetches it through RestClient and copies its token
 * and test flag, which hasSessionKey and isTestModeEnabled then report, and getCampaigns exposes
 * its placements. It also creates the shared preference store on first use.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import java.util.List;

final class SessionManager {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile SessionManager instance;
    final RestClient loader = new RestClient();
    private Initialization session;


    private String sessionKey;
    private boolean testModeEnabled;
    private PreferenceStore store;

    private SessionManager() {
    }

    public static SessionManager getInstance() {

        if (instance == null) {
            synchronized (SessionManager.class) {
                // The second null check inside the lock stops two threads that both passed the
                // first check from each creating an instance.
                if (instance == null) {
                    instance = new SessionManager();
                }
            }
        }
        return instance;
    }

    void loadSession() {

        // session is replaced even when initSession returns null. getCampaigns then returns null,
        // while sessionKey and testModeEnabled keep their earlier values.
        session = loader.initSession();
        if (session != null) {
            this.sessionKey = session.token;
            this.testModeEnabled = session.isTest;
        }
    }

    public List<Initialization.Placement> getCampaigns() {
        return session != null ? session.placements : null;
    }


    final boolean hasSessionKey() {
        return !TextUtils.isEmpty(sessionKey);
    }

    boolean isTestModeEnabled() {
        return testModeEnabled;
    }

    PreferenceStore getStore() {
        if (store == null) {
            // Built on first call from AdSdk's application context under the "personaly_store"
            // name, and reused after that.
            store = new PreferenceStore(AdSdk.getAppContext(), "personaly_store");
        }
        return store;
    }
}
