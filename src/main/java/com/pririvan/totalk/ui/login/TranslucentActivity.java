/*
 * A windowless-looking activity that starts the chat login through the app-wide LoginVM, then
 * stops the message service after one second and closes itself.
 */
package com.pririvan.totalk.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.totalk.App;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.LoginVM;
import com.pririvan.totalk.util.CallManager;

import java.util.Locale;

public class TranslucentActivity extends AppCompatActivity {

    public static void startTranslucentActivity(Context ctx) {
        Intent intent = new Intent(ctx, TranslucentActivity.class);
        // NEW_TASK lets a non-Activity context, such as the application context, start this
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.instance().getAppViewModelProvider()
                .get(LoginVM.class)
                .loginEm(AppConfig.getInstance().getAccountId().toLowerCase(Locale.ROOT));
        // The 1000 ms delay runs after loginEm is called. Only then are the message service
        // stopped and the activity finished.
        TkMobUtils.runDelayed(new Runnable() {
            @Override
            public void run() {
                CallManager.getInstance().stopMsgService();
                finish();
            }
        }, 1000L);
    }
}
