package AdListenerHolder;

import android.graphics.drawable.Drawable;

import com.pririvan.tkmob.core.TkAdError;

/**
 * Native list-ad events, from a native adapter to LocalNativeAd and from LocalNativeAd to its
 * screen: the loaded ad's headline, body, icon URL and image (either may be null). A screen that
 * does not follow clicks leaves onAdClicked out.
 */
public interface NativeListAdListener {

    void onAdLoaded(String headline, String body, String iconUrl, Drawable image);

    void onAdFailed(TkAdError error);

    default void onAdClicked() {
    }
}
