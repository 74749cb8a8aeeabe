package com.huawei.android.hms.agent;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.huawei.android.hms.agent.push.handler.DeleteTokenHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hms.support.api.push.PushReceiver;
import com.huawei.hms.support.api.push.TokenResult;

import java.util.UUID;

/**
 * Stand-in for Huawei's HMS Agent (HMS push, not served by a registry): after init, a token
 * request answers 0 to its handler and delivers this install's token (kept in preferences) to the
 * app's PushReceiver through the registration broadcast; deleting the token forgets it. Only the
 * members the app calls.
 */
public final class HMSAgent {

    private static final String PREFS = "hms_push_standin";
    private static final String KEY_TOKEN = "token";
    private static Context sContext;

    private HMSAgent() {
    }

    public static boolean init(Context context) {
        sContext = context.getApplicationContext();
        return true;
    }

    public static final class Push {

        private Push() {
        }

        public static void getToken(GetTokenHandler handler) {
            if (sContext == null) {
                if (handler != null) {
                    handler.onResult(-1, null);
                }
                return;
            }
            SharedPreferences prefs = sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_TOKEN, token).apply();
            }
            if (handler != null) {
                handler.onResult(0, new TokenResult());
            }
            Intent intent = new Intent(PushReceiver.ACTION_REGISTRATION).setPackage(sContext.getPackageName());
            intent.putExtra("device_token", token);
            sContext.sendBroadcast(intent);
        }

        public static void deleteToken(String token, DeleteTokenHandler handler) {
            if (sContext != null) {
                sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_TOKEN).apply();
            }
            if (handler != null) {
                handler.onResult(sContext == null ? -1 : 0);
            }
        }
    }
}
