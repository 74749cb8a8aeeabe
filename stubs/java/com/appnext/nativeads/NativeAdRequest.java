// Stand-in for Appnext's NativeAdRequest.
package com.appnext.nativeads;

public class NativeAdRequest {
}
