/*
 * Logs whether a refreshed FCM token exists, without logging the token value; nothing here stores
 * or sends it.
 */
package com.pririvan.totalk.push;

import com.pririvan.totalk.util.Logger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFcmInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        Logger.warn("FCM refreshed token: " + (token == null ? "none" : "received"));
    }
}
