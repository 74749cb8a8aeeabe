package callback;

/**
 * Handles a Resource from the chat view models (parseResource): onStart (and so onFinish) before the result, then
 * success or error (with the error toast unless silent), or loading.
 */
public abstract class ResourceCallback<T> {

    /** Set to skip the error toast. */
    public boolean silent;

    public ResourceCallback() {
    }

    public ResourceCallback(boolean silent) {
        this.silent = silent;
    }

    /** The result came: the loading is over. */
    public void onStart() {
        onFinish();
    }

    /** Ends what shows the loading (a progress dialog). */
    public void onFinish() {
    }

    public abstract void onSuccess(T data);

    public void onError(int code, String message) {
    }

    public void onLoading(T data) {
        onLoading();
    }

    public void onLoading() {
    }
}
