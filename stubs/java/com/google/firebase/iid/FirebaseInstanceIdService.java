// Stand-in for Firebase Instance ID's FirebaseInstanceIdService: the service that hears token refreshes. The
// stand-in's token never changes behind the app's back, so onTokenRefresh is only called by the app itself.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
