/*
 * Single-method callback used to report that an ad load has finished.
 */
package ads.loading;

public interface AdLoadListener {
    void onAdLoaded();
}
