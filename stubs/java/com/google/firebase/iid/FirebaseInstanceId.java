package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Stand-in for Firebase Instance ID (firebase-iid; the served 21.1.0 lacks FirebaseInstanceIdService
 * and needs the real firebase-common): the instance's token is the push token of the
 * FirebaseMessaging stand-in; deleting the instance deletes that token. Only the members the app
 * calls.
 */
public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        String token = getToken();
        InstanceIdResult result = () -> token;
        return Tasks.forResult(result);
    }

    public String getToken() {
        return FirebaseMessaging.getInstance().getToken().getResult();
    }

    public void deleteInstanceId() {
        FirebaseMessaging.getInstance().deleteToken();
    }
}
