/*
 * Main-thread step that fills the task's views with its ad data.
 */
package ly.persona.sdk;

class PostCallback implements Runnable {
    final CacheTask owner;

    PostCallback(CacheTask task) {
        owner = task;
    }

    public void run() {
        NativeAd.populateNativeView(owner.views, owner.adData);
    }
}
