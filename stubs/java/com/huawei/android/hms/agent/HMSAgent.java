// Stand-in for the Huawei HMS Agent. No HMS core is installed on this device: asking for a push token answers
// NO_HMS_CORE on the main looper and issues no token; deleting a token has nothing to delete.
package com.huawei.android.hms.agent;

import android.os.Handler;
import android.os.Looper;

import com.huawei.android.hms.agent.push.handler.GetTokenHandler;

public class HMSAgent {

    public static final int NO_HMS_CORE = -1005;

    public static class Push {

        public static void getToken(final GetTokenHandler handler) {
            if (handler == null) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handler.onResult(NO_HMS_CORE, null);
                }
            });
        }

        public static void deleteToken(String token) {
        }
    }
}
