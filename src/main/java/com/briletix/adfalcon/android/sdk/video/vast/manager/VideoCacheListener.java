/*
 * Callbacks the video cache uses to report each URL's download result.
 */
package com.briletix.adfalcon.android.sdk.video.vast.manager;

public interface VideoCacheListener {

	void onVideoCached(String url);
    void onVideoCacheFailed(String url);

}
