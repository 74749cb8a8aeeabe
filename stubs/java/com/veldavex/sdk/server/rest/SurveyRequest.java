package com.veldavex.sdk.server.rest;

import com.veldavex.sdk.exception.VeldaVexException;
import com.veldavex.sdk.model.enums.MonetizationTool;

/*
 * Stand-in for the VeldaVex SDK's survey and offer list request (the VeldaVex service can't be had).
 * The stand-in service has no surveys or offers to list; a call without an app id is refused.
 */
public class SurveyRequest {

    public interface SurveyListener {
        void onError(VeldaVexException e);

        void onSuccess();
    }

    public void request(MonetizationTool monetizationTool, String appId, String appSecretKey, String currency,
                        final SurveyListener listener) {
        if (RestCall.isBlank(appId) || RestCall.isBlank(appSecretKey)) {
            RestCall.answer(() -> listener.onError(new VeldaVexException("Missing app id or secret key")));
            return;
        }
        RestCall.answer(listener::onSuccess);
    }
}
