package com.pririvan.totalk.push;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pririvan.totalk.testing.DeviceTestBase;

import org.junit.Test;

/**
 * Push binding on the push domain: the signed-in account's FCM token is bound under the type
 * "google" (/v1/bindDevice), as MainActivity asks, and released on log-out (/v1/unbindDevice).
 */
public class GooglePushRegistrarTest extends DeviceTestBase {

    @Test
    public void bindsTheTokenAndReleasesIt() {
        signIn("bind1");
        GooglePushRegistrar.getInstance().registerPush();
        JSONObject binding = until(() -> (JSONObject) backend.store().table("pushBinding").get("bind1"));
        assertEquals("google", binding.getString("pushType"));
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), binding.getString("deviceToken"));

        GooglePushRegistrar.getInstance().unbindPushInfo();
        until(() -> backend.store().table("pushBinding").containsKey("bind1") ? null : true);
    }
}
