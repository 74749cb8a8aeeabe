package app.callbacks;

import ly.persona.sdk.model.OooOO0O_2;

/**
 * Every hook is an empty no-op, so subclasses override only the ones they need.
 */
public class BaseCallbacks {

    public void onCreate() {}
    public void onStart() {}
    public void onPause() {}
    public void onResume() {}
    public void onStop() {}

    public void onData(OooOO0O_2 impression) {}
    public void onError(Throwable throwable) {}
}
