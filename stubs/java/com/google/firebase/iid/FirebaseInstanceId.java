// Stand-in for Firebase Instance ID (the legacy FCM token source). No FCM server is reached: the instance id
// and token are random values made on first use and kept in this process until deleteInstanceId.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private String id;
    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    private synchronized void ensure() {
        if (token == null) {
            id = UUID.randomUUID().toString();
            token = id.replace("-", "") + ":" + UUID.randomUUID().toString().replace("-", "");
        }
    }

    public Task<InstanceIdResult> getInstanceId() {
        ensure();
        return Tasks.forResult(new InstanceIdResult(id, token));
    }

    public String getToken() {
        ensure();
        return token;
    }

    public synchronized void deleteInstanceId() {
        id = null;
        token = null;
    }
}
