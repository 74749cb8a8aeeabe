/*
 * Places an outgoing SIP call: it builds default call parameters from the core, lets the bandwidth
 * policy adjust them, adds custom headers built from the caller's data, and hands everything to
 * the core's invite.
 */
package com.beltanex.base;

import android.text.TextUtils;

import com.beltanex.core.FYSipAddress;
import com.beltanex.core.FYSipCallParams;
import com.beltanex.core.FYSipCore;
import com.beltanex.core.FYSipCoreException;
import com.beltanex.mediastream.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CallInviter {
    private static CallInviter instance;

    private CallInviter() {
    }

    private CallBandwidthPolicy getAudioPolicy() {
        return CallBandwidthPolicy.getInstance();
    }

    public static final synchronized CallInviter getInstance() {
        if (instance == null) {
            instance = new CallInviter();
        }
        return instance;
    }

    public void makeCall(FYSipAddress sipAddr, String appInfo, String cookie,
                         int channel, boolean dialVideo, boolean enableLowBandwidth, String callId)
            throws FYSipCoreException {
        FYSipCore lc = FYSipManager.getLc();
        FYSipCallParams params = lc.createCallParams(null);
        getAudioPolicy().applyToParams(lc, params);
        // Video stays on only if the caller asked for it and the policy left it enabled.
        params.setVideoEnabled(dialVideo && params.getVideoEnabled());
        String appUserId = "";
        // The contains check skips JSON parsing when the key cannot be present; if parsing fails,
        // appUserId stays empty and the call still goes out.
        if (!TextUtils.isEmpty(appInfo) && appInfo.contains("appCallId")) {
            try {
                JSONObject jsonObject = new JSONObject(appInfo);
                if (jsonObject.has("appCallId")) {
                    appUserId = jsonObject.getString("appCallId");
                }
            } catch (JSONException e) {
                Log.logWithTag("fylib", "FYSipCallParams-------------> get appCallId e: " + e);
            }
        }

        // Joined with slashes, e.g. appCallId "a1", cookie "c9", channel 3 gives "a1/c9/3";
        // without an appCallId it is "/c9/3", and a null cookie appears as "null".
        params.addCustomHeader("X-TK-Info", appUserId + "/" + cookie + "/" + channel);
        params.addCustomHeader("Allow", "INVITE, ACK, CANCEL, OPTIONS, BYE, INFO, UPDATE");
        if (enableLowBandwidth) {
            params.enableLowBandwidth(true);
            Log.log("Low bandwidth enabled in call params");
        }
        lc.inviteAddressWithParams(sipAddr, params, callId);
    }
}
