// Stand-in for Appnext's OnVideoEnded callback.
package com.appnext.core.callbacks;

public interface OnVideoEnded {
    void videoEnded();
}
