/*
 * Builds the call API endpoint URLs from SdkConfig, reading it again on every call so later config
 * changes take effect.
 */
package com.beltanex.sdk.task;

import com.beltanex.sdk.engine.SdkConfig;

class ApiUrls {


    static String calleePrepareUrl() {
        return baseUrl() + "/v1/calleePrepare";
    }

    static String dialBackUrl() {
        return baseUrl() + "/v1/dialBack";
    }

    static String dialPeerUrl() {
        return baseUrl() + "/v1/dialPeer";
    }

    static String dialPstnUrl() {
        return baseUrl() + "/v1/dialPstn";
    }

    private static String baseUrl() {
        // The API address from fetchConfig is reached with the scheme of the config address.
        String config = SdkConfig.configAddress;
        return config.substring(0, config.indexOf("://") + 3) + SdkConfig.callDomain;
    }

    static String hangupUrl() {
        return baseUrl() + "/v1/channel/hangup";
    }

    static String joinChannelUrl() {
        return baseUrl() + "/v1/channel/join";
    }

    static String monitorUrl() {
        return baseUrl() + "/v1/channel/monitor";
    }

    static String muteUrl() {
        return baseUrl() + "/v1/channel/mute";
    }

    static String fetchConfigUrl() {
        return SdkConfig.configAddress + "/v1/fetchConfig";
    }

}
