package AdListenerHolder;

/**
 * Offer-wall events: the wall finished (closed or done), or it could not be shown.
 */
public interface AdCallback {

    void onFinish();

    void onError(String message);
}
