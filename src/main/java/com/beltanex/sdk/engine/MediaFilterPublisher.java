/*
 * Publishes a "media-ip-filter" request carrying the network type. It turns the reply into either
 * a list of IPs or a negative error code, and passes the result to its optional listener.
 */
package com.beltanex.sdk.engine;

import android.text.TextUtils;

import com.beltanex.core.PublishState;
import com.beltanex.sdk.Logger;

class MediaFilterPublisher extends Publisher {

    private MediaFilterListener listener;

    interface MediaFilterListener {
        void onError(int code);

        void onIpList(String[] ips);
    }

    MediaFilterPublisher(MediaFilterListener listener) {
        this.listener = listener;
    }

    // publish error: -1
    // filter timeout: -2
    // filter ip list is empty: -3
    // ip list resolve error: -4

    private void notifyCode(int code) {
        if (this.listener != null) {
            this.listener.onError(code);
        }
    }

    /**
     * Uses the configured publish timeout. When that timeout fires, onTimeout reports it as -2.
     */
    void publishFilter(String mediaIps, String token, String nw) {
        setTimeoutMillis(SdkConfig.publishTimeoutMs);
        publish(mediaIps, token, "media-ip-filter", "network=" + nw);
    }


    @Override
    void onPublishState(PublishState state, String data) {
        if (state == PublishState.Ok) {
            if (TextUtils.isEmpty(data)) {
                notifyCode(-3);
            } else {
                Logger.reportInfo("MediaFilter, get ip list:" + data);
                if (data.startsWith("ip=")) {
                    notifyIpList(data.substring(3).split(","));
                } else {
                    notifyCode(-4);
                }
            }
        } else if (state == PublishState.Error) {
            notifyCode(-1);
        }
    }

    private void notifyIpList(String[] list) {
        if (this.listener != null) {
            this.listener.onIpList(list);
        }
    }

    @Override
    void onTimeout() {
        notifyCode(-2);
    }
}
