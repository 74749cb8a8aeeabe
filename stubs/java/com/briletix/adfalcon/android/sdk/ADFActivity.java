package com.briletix.adfalcon.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for AdFalcon's full-screen ad screen (the tree's AdFalcon internals name it; the ad
 * service can't be had). Shows a plain placeholder creative with a close button and tells the ad
 * that started it when it is shown and closed.
 */
public class ADFActivity extends Activity {

    public static final String EXTRA_SESSION = "adfalcon_session";

    /** The events of one showing. */
    public interface Session {
        void onShown();

        void onClosed();
    }

    private static final Map<Integer, Session> SESSIONS = new HashMap<>();
    private static int nextSession;

    private Session session;

    public static void start(Context context, Session session) {
        int id;
        synchronized (SESSIONS) {
            id = ++nextSession;
            SESSIONS.put(id, session);
        }
        Intent intent = new Intent(context, ADFActivity.class);
        intent.putExtra(EXTRA_SESSION, id);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (SESSIONS) {
            session = SESSIONS.remove(getIntent().getIntExtra(EXTRA_SESSION, 0));
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(0x26, 0x32, 0x38));

        TextView creative = new TextView(this);
        creative.setText("Ad");
        creative.setTextColor(Color.WHITE);
        creative.setTextSize(28);
        creative.setGravity(Gravity.CENTER);
        root.addView(creative);

        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> finish());
        root.addView(close);
        setContentView(root);

        if (session != null) {
            session.onShown();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (session != null && isFinishing()) {
            Session closed = session;
            session = null;
            closed.onClosed();
        }
    }
}
