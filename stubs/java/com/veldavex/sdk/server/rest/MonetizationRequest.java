package com.veldavex.sdk.server.rest;

import com.veldavex.sdk.exception.VeldaVexException;
import com.veldavex.sdk.model.enums.MonetizationTool;

/*
 * Stand-in for the VeldaVex SDK's monetization request (the VeldaVex service can't be had). The
 * service accepts an app that sends its id and secret key for the wall; a call without them is
 * refused.
 */
public class MonetizationRequest {

    public interface MonetizationListener {
        void onError(VeldaVexException e);

        void onSuccess(String str);
    }

    public void request(String appId, String appSecretKey, MonetizationTool monetizationTool,
                        final MonetizationListener listener) throws VeldaVexException {
        if (monetizationTool == null) {
            throw new VeldaVexException("Wrong monetization tool");
        }
        if (monetizationTool == MonetizationTool.SDK_WALL
                && (RestCall.isBlank(appId) || RestCall.isBlank(appSecretKey))) {
            RestCall.answer(() -> listener.onError(new VeldaVexException("Missing app id or secret key")));
            return;
        }
        RestCall.answer(() -> listener.onSuccess(monetizationTool.name()));
    }
}
