package ads;

/**
 * Two-outcome callback reporting whether a load succeeded or failed.
 */
public interface LoadCallback {
    void onSuccess();

    void onFailure();
}
