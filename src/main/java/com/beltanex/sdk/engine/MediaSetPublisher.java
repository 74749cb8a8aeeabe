/*
 * Publishes the chosen media IP as a "media-ip-set" request and tells its listener onDone when the
 * request ends with Ok, Error or a timeout.
 */
package com.beltanex.sdk.engine;

import com.beltanex.core.PublishState;
import com.beltanex.sdk.Logger;

class MediaSetPublisher extends Publisher {

    private MediaSetListener listener;

    interface MediaSetListener {
        void onDone();
    }

    MediaSetPublisher(MediaSetListener listener) {
        this.listener = listener;
    }

    /**
     * Only forwards completion to the listener. With a null listener, as IpSetHandler passes, it
     * does nothing.
     */
    private void cancelTimeout() {
        if (this.listener != null) {
            this.listener.onDone();
        }
    }

    void publishIpSet(String mediaIps, String token, String ip) {
        setTimeoutMillis(SdkConfig.publishTimeoutMs);
        publish(mediaIps, token, "media-ip-set", ip);
    }

    @Override
    void onPublishState(PublishState state, String data) {
        if (state == PublishState.Ok) {
            cancelTimeout();
        } else {
            if (state == PublishState.Error) {
                cancelTimeout();
            }
        }
    }

    @Override
    void onTimeout() {
        Logger.reportError("MediaSetPublisher timeout");
        cancelTimeout();
    }
}
