// Stand-in for StartApp's VideoListener: told when a rewarded video played to its end.
package com.startapp.sdk.adsbase;

public interface VideoListener {
    void onVideoCompleted();
}
