/*
 * Tracks whether the screen counts as on, using system screen broadcasts, and passes that flag to
 * ad sessions and an optional listener. Call a(Context) before b(), because b() registers the
 * receiver on the stored context. b() starts watching and sends the current flag at once. c()
 * stops watching and resets the flag and listener. Flag changes go out only while registered.
 */
package com.iab.omid.library.adfalcon.b;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

public class b {


    @SuppressLint("StaticFieldLeak")
    private static b INSTANCE = new b();

    private Context context;

    private BroadcastReceiver receiver;

    private boolean registered;

    private boolean screenOff;

    private a listener;

    // Shared instance.
    public static b a() {
        return INSTANCE;
    }

    private b() {
    }

    private void setScreenOff(boolean screenOff) {
        // Repeated events, such as two SCREEN_OFF broadcasts in a row, return here, so sessions
        // and the listener hear only real changes.
        if (this.screenOff == screenOff) return;
        this.screenOff = screenOff;
        if (registered) {
            updateAdSessions();

            if (listener != null) {
                listener.a(d());
            }
        }
    }

    private void registerScreenReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;

                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    setScreenOff(true);
                } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                    setScreenOff(false);
                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    // Screen on only counts once the keyguard is gone.
                    KeyguardManager km = (KeyguardManager) context
                            .getSystemService(Context.KEYGUARD_SERVICE);
                    // If the lock screen is still up, SCREEN_ON leaves screenOff true, and the
                    // later USER_PRESENT clears it. A missing KeyguardManager also ignores the
                    // event.
                    if (km == null || km.inKeyguardRestrictedInputMode()) return;
                    setScreenOff(false);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        // context is null if a(Context) was never called, so this line throws a
        // NullPointerException.
        context.registerReceiver(receiver, filter);
    }

    private void unregisterScreenReceiver() {
        if (context != null && receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void updateAdSessions() {
        // Sessions get the screen-on value, which is the inverse of the stored flag.
        final boolean state = !screenOff;
        for (com.iab.omid.library.adfalcon.adsession.a adSession : com.iab.omid.library.adfalcon.b.a.a().b()) {
            adSession.getAdSessionStatePublisher().a(state);
        }
    }


    public void a(@NonNull Context context) {
        this.context = context.getApplicationContext();
    }

    public void a(a listener) {
        this.listener = listener;
    }

    // Starts watching screen state.
    public void b() {
        registerScreenReceiver();
        // Set after registration so that later changes notify, then the current state is sent
        // right away.
        registered = true;
        updateAdSessions();
    }

    // Stops watching screen state and resets it.
    public void c() {
        unregisterScreenReceiver();
        registered = false;
        // Starts from screen-on on the next b(). A listener must be set again with a(listener) to
        // get callbacks.
        screenOff = false;
        listener = null;
    }

    // Whether the screen is currently considered on.
    public boolean d() {
        return !screenOff;
    }


    // Notified with the new screen-on state.
    public interface a {
        void a(boolean screenOn);
    }
}
