package com.google.firebase.iid;

/**
 * Stand-in for Firebase Instance ID's result (firebase-iid; see FirebaseInstanceId): the token.
 */
public interface InstanceIdResult {
    String getToken();
}
