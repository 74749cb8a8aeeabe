/*
 * Base state shared by typed ad requests: placement id, status flags, a listener and an extras
 * map. Subclasses override loadAd and show. buildQueryParams turns the extras into request
 * parameters. Errors are logged and then delivered to the listener's onError on the main thread.
 * The fluent setters return this cast to T, so chained calls keep the concrete type.
 */
package ly.persona.sdk;

import app.callbacks.BaseCallbacks;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.CallSuper;

import java.util.Map;

import ly.persona.sdk.model.QueryParams;

/**
 * Generic ad request class.
 *
 * @param <T> specific ad type
 * @param <L> specific ad type listener
 */
abstract class AdRequest<T, L extends BaseCallbacks> {

    /**
     * The flags are volatile so that a write from one thread is seen by readers on other threads
     * without locking.
     */
    private volatile String placementId;
    private volatile boolean ready;
    private volatile boolean loading;
    private volatile boolean failed;
    private volatile boolean cancelled;

    private L callback;

    private Map<String, String> extras;

    /**
     * Clears callback, state flags and placement id.
     */
    @CallSuper
    protected void resetAll() {
        // The callback is cleared first, so a failure that is notified after reset finds no
        // listener. The failed flag and extras are left as they are.
        clearCallback();
        markCancelled();
        setLoading(false);
        setReady(false);
        setPlacementId(null);
    }

    /**
     * Cache key of the ad; none by default.
     */
    String getCacheKey() {
        return null;
    }

    /**
     * Loads Ad implementation callback.
     */
    protected void loadAd() {
        //do nothing
    }

    /**
     * Shows Ad implementation callback.
     */
    protected void show() {
        //do nothing
    }

    void logTestInfo(final String text) {
        final SessionManager manager = SessionManager.getInstance();
        SdkLogger.logIfTestMode(manager.isTestModeEnabled(), text);
    }

    /**
     * Both error paths notify the listener in the same way. They differ only in how the throwable
     * is logged.
     */
    void handleError(final String method, final Throwable throwable) {
        SdkLogger.logException(method, throwable);
        notifyFailure(throwable);
    }

    void handleThrowable(final Throwable throwable) {
        SdkLogger.logThrowable(throwable);
        notifyFailure(throwable);
    }

    public boolean isSdkInitialized() {
        return AdSdk.isInitialized();
    }

    public boolean isLoading() {
        return loading;
    }

    void setLoading(final boolean loading) {
        this.loading = loading;
    }

    public boolean isFailed() {
        return failed;
    }

    void setFailed(final boolean failed) {
        this.failed = failed;
    }

    public String getPlacementId() {
        return placementId;
    }

    void setPlacementId(final String placementId) {
        this.placementId = placementId;
    }

    /**
     * This is an unchecked cast. It only holds when a subclass passes its own type as T.
     */
    T withPlacementId(final String placementId) {
        this.placementId = placementId;
        return (T) this;
    }

    L getCallback() {
        return callback;
    }

    public void clearCallback() {
        this.callback = null;
    }

    public T setCallback(final L callback) {
        this.callback = callback;
        return (T) this;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public T setParams(final Map<String, String> extras) {
        this.extras = extras;
        return (T) this;
    }

    public T clearExtras() {
        this.extras = null;
        return (T) this;
    }

    boolean isReady() {
        return ready;
    }

    void setReady(final boolean ready) {
        this.ready = ready;
    }

    /**
     * Entries with an empty key or value are skipped. For example, {"a":"1","b":""} gives only
     * a=1. A failure part way through returns the parameters added so far.
     */
    final QueryParams<String, Object> buildQueryParams() {
        final QueryParams<String, Object> params = new QueryParams<>();
        try {
            // The field is read once into a local, so a concurrent setParams or clearExtras cannot
            // change the map during iteration.
            final Map<String, String> extras = this.extras;
            if (CollectionUtils.isNotEmpty(extras)) {
                for (final Map.Entry<String, String> item : extras.entrySet()) {
                    final String key = item.getKey();
                    final String value = item.getValue();
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        params.add(key, value);
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return params;
    }

    void markCancelled() {
        this.cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }

    /**
     * The first null check avoids posting when there is no listener. The callback is read again
     * inside run, so clearing it before the post runs stops delivery.
     */
    private void notifyFailure(final Throwable throwable) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final L current = callback;
                    if (current != null) {
                        current.onError(throwable);
                    }
                }
            });
        }
    }
}
