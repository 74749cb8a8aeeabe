package AdListenerHolder;

/**
 * App-wall load events, from an app-wall adapter to AppWallNativeAd: sourceName is the adapter's
 * network name.
 */
public interface AdLoadCallback {

    void onAdLoadSuccess(String sourceName);

    void onAdLoadFailure(String sourceName, String reason);
}
