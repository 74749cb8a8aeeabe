package callback;

/**
 * Handles a Resource from the chat view models (parseResource): onStart before the result, then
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

    public void onStart() {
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
