// Stand-in for Appnext's OnAdClosed callback.
package com.appnext.core.callbacks;

public interface OnAdClosed {
    void onAdClosed();
}
