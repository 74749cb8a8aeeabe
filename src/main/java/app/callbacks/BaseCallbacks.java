/*
 * Supplies empty lifecycle, data and error hooks, so subclasses override only the ones they need;
 * every method here does nothing.
 */
package app.callbacks;

import ly.persona.sdk.model.Impression;

public class BaseCallbacks {

    public void onCreate() {}
    public void onStart() {}
    public void onPause() {}
    public void onResume() {}
    public void onStop() {}

    public void onData(Impression impression) {}
    public void onError(Throwable throwable) {}
}
