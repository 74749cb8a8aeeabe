// Stand-in for StartApp's NativeAdInterface: the native ad a display listener is told about.
package com.startapp.sdk.ads.nativead;

public interface NativeAdInterface {
    String getTitle();
}
