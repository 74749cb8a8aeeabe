package AdListenerHolder;

/**
 * Told when the rewarded ad that a screen waits for has loaded.
 */
public interface AdLoadListener {

    void onAdLoadSuccess();
}
