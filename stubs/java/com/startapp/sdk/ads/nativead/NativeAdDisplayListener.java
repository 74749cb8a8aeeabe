// Stand-in for StartApp's NativeAdDisplayListener.
package com.startapp.sdk.ads.nativead;

public interface NativeAdDisplayListener {
    void adHidden(NativeAdInterface ad);

    void adDisplayed(NativeAdInterface ad);

    void adClicked(NativeAdInterface ad);

    void adNotDisplayed(NativeAdInterface ad);
}
