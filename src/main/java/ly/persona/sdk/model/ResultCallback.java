/*
 * Single-method callback reporting whether an operation succeeded or failed.
 */
package ly.persona.sdk.model;

public interface ResultCallback {
    void onResult(boolean isSuccess);
}
