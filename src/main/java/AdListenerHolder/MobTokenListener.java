package AdListenerHolder;

/**
 * The ad server connection's state, as TkMobManager reports it: connected, disconnected, or the
 * token was refused or is missing (a new one must be fetched).
 */
public interface MobTokenListener {

    void onConnected();

    void onDisconnected();

    void onTokenError();
}
