package callback;

/**
 * A result of the app's chat repositories (e.g. GroupFetcher): the value, or an error code and
 * message.
 */
public interface ResultCallBack<T> {

    void onSuccess(T value);

    void onError(int errorCode, String errorMsg);
}
