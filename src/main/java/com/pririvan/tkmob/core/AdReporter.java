/*
 * Turns ad lifecycle events into requests to the ad server, sent through the TkMobManager
 * singleton. Click and watched events go to the event path. Load and display outcomes go to the
 * result path with a success or failure value, and failures also carry the caller's reason. Every
 * report sends adFormat, adSource, placement and type. A null AdSourceVO is logged and nothing is
 * sent. Only reportAdWatched asks for a reply and returns whether sending succeeded.
 */
package com.pririvan.tkmob.core;

import com.pririvan.tkmob.TkMobManager;
import com.pririvan.tkmob.core.util.Logger;
import com.pririvan.tkmob.message.RequestMessage;
import com.pririvan.tkmob.message.ResponseListener;
import com.pririvan.tkmob.vo.AdSourceVO;

public final class AdReporter {

    /**
     * Private constructor: the class holds only static methods and is never instantiated.
     */
    private AdReporter() {}

    /**
     * Clicks go to the event path with no result field and no reply expected. A null vo is logged
     * and dropped, but format is dereferenced directly, so it must be non-null.
     */
    public static void reportAdClick(AdFormat format, AdSourceVO vo) {
        if (vo == null) {
            Logger.warn("reportAdEvent AdSourceVO is null");
            return;
        }
        RequestMessage message = new RequestMessage.Builder()
                .action(AdSdkConfig.ApiPaths.REPORT_AD_EVENT_PATH)
                .param("adFormat", format.getName())
                .param("adSource", vo.getAdSource())
                .param("placement", vo.getPlacement())
                .param("type", AdSdkConfig.EventTypes.CLICK)
                .reply(false)
                .build();
        TkMobManager.getInstance().sendMessage(message);
    }

    /**
     * Successful display: result path with type display and result success, no reply expected.
     */
    public static void reportAdDisplay(AdFormat format, AdSourceVO vo) {
        if (vo == null) {
            Logger.warn("reportAdResult AdSourceVO is null");
            return;
        }
        RequestMessage message = new RequestMessage.Builder()
                .action(AdSdkConfig.ApiPaths.REPORT_AD_RESULT_PATH)
                .param("adFormat", format.getName())
                .param("adSource", vo.getAdSource())
                .param("placement", vo.getPlacement())
                .param("type", AdSdkConfig.EventTypes.DISPLAY)
                .param("result", AdSdkConfig.ResultValues.SUCCESS)
                .reply(false)
                .build();
        TkMobManager.getInstance().sendMessage(message);
    }

    /**
     * Same message as reportAdDisplay, except result is failure and the caller's reason string is
     * added as an extra param.
     */
    public static void reportAdDisplayFailure(AdFormat format, AdSourceVO vo, String reason) {
        if (vo == null) {
            Logger.warn("reportAdResult AdSourceVO is null");
            return;
        }
        RequestMessage message = new RequestMessage.Builder()
                .action(AdSdkConfig.ApiPaths.REPORT_AD_RESULT_PATH)
                .param("adFormat", format.getName())
                .param("adSource", vo.getAdSource())
                .param("placement", vo.getPlacement())
                .param("type", AdSdkConfig.EventTypes.DISPLAY)
                .param("result", AdSdkConfig.ResultValues.FAILURE)
                .param("reason", reason)
                .reply(false)
                .build();
        TkMobManager.getInstance().sendMessage(message);
    }

    /**
     * Load failure: type load, result failure, plus reason; otherwise the same chain as
     * reportAdDisplayFailure.
     */
    public static void reportAdLoadFailure(AdFormat format, AdSourceVO vo, String reason) {
        if (vo == null) {
            Logger.warn("reportAdResult AdSourceVO is null");
            return;
        }
        RequestMessage message = new RequestMessage.Builder()
            .action(AdSdkConfig.ApiPaths.REPORT_AD_RESULT_PATH)
                .param("adFormat", format.getName())
                .param("adSource", vo.getAdSource())
                .param("placement", vo.getPlacement())
                .param("type", AdSdkConfig.EventTypes.LOAD)
                .param("result", AdSdkConfig.ResultValues.FAILURE)
                .param("reason", reason)
                .reply(false)
                .build();
        TkMobManager.getInstance().sendMessage(message);
    }

    /**
     * The only report that sets reply(true) and attaches a listener, so the server's answer
     * reaches responseListener. Returns false without sending when vo is null, otherwise whatever
     * sendMessage returns.
     */
    public static boolean reportAdWatched(AdFormat format, AdSourceVO vo, ResponseListener responseListener) {
        if (vo == null) {
            Logger.warn("reportAdWatched AdSourceVO is null");
            return false;
        }
        RequestMessage message = new RequestMessage.Builder()
                .action(AdSdkConfig.ApiPaths.REPORT_AD_EVENT_PATH)
                .param("adFormat", format.getName())
                .param("adSource", vo.getAdSource())
                .param("placement", vo.getPlacement())
                .param("type", AdSdkConfig.EventTypes.WATCHED)
                .responseListener(responseListener)
                .reply(true)
                .build();
        return TkMobManager.getInstance().sendMessage(message);
    }

    /**
     * Load success on the result path, type load and result success; the counterpart of
     * reportAdLoadFailure.
     */
    public static void reportAdLoadSuccess(AdFormat format, AdSourceVO vo) {
        if (vo == null) {
            Logger.warn("reportAdResult AdSourceVO is null");
            return;
        }
        RequestMessage message = new RequestMessage.Builder()
                .action(AdSdkConfig.ApiPaths.REPORT_AD_RESULT_PATH)
                .param("adFormat", format.getName())
                .param("adSource", vo.getAdSource())
                .param("placement", vo.getPlacement())
                .param("type", AdSdkConfig.EventTypes.LOAD)
                .param("result", AdSdkConfig.ResultValues.SUCCESS)
                .reply(false)
                .build();
        TkMobManager.getInstance().sendMessage(message);
    }



}
