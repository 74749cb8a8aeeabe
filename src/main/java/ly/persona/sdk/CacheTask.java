/*
 * Background job that downloads a native ad's assets and then posts a PostCallback to the main
 * thread, which fills the views there. If the download fails, the error goes to the owning
 * NativeAd instead and the views are left untouched.
 */
package ly.persona.sdk;

import android.os.Handler;
import android.os.Looper;

import ly.persona.sdk.model.NativeAdData;
import ly.persona.sdk.model.SdkException;

final class CacheTask implements Runnable {
    final NativeAdData adData;
    final NativeAdViews views;
    final NativeAd owner;

    CacheTask(NativeAdData adData, NativeAdViews views, NativeAd owner) {
        this.adData = adData;
        this.views = views;
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            AdAssetDownloader.downloadNativeAd((AdResponse.Ad) adData);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new PostCallback(this));
        } catch (Throwable t) {
            t.printStackTrace();

            owner.notifyError(SdkException.create(2, "loadAd", t));
        }
    }
}
