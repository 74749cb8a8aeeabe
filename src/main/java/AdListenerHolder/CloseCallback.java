package AdListenerHolder;

/**
 * Told when a shown interstitial closes.
 */
public interface CloseCallback {

    void onClosed();
}
