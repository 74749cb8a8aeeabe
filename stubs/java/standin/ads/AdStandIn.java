// Stand-in helper shared by the ad SDK stand-ins (AdMob, AppLovin MAX, Audience Network, Mintegral,
// InMobi, StartApp, Appnext, Tapjoy...): every ad network reports on the main looper, loads a plain
// placeholder creative, and fills unless a test sets fill to false.
package standin.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public final class AdStandIn {
    /** Whether the stand-in networks have an ad to give; when false every load fails with "no fill". */
    public static volatile boolean fill = true;
    /** The message every failing load reports. */
    public static final String NO_FILL = "No fill";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<Integer, FullScreen> SHOWING = new HashMap<>();
    private static int nextId;

    private AdStandIn() {
    }

    public static void post(Runnable r) {
        MAIN.post(r);
    }

    /** Posts onFilled when the stand-in network fills, else onFailed. */
    public static void load(Runnable onFilled, Runnable onFailed) {
        final boolean filled = fill;
        MAIN.post(filled ? onFilled : onFailed);
    }

    /** The placeholder creative: a solid block with the word "Ad". */
    public static TextView creative(Context context, String title) {
        TextView view = new TextView(context);
        view.setText(title == null ? "Ad" : title);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(0x3F, 0x51, 0xB5));
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(120);
        return view;
    }

    /** The callbacks of a full-screen ad shown in the placeholder activity (com.google.android.gms.ads.AdActivity). */
    public interface FullScreen {
        void onShown();

        void onClicked();

        /** Called when the placeholder is closed; completed is true once it was shown to its end. */
        void onClosed(boolean completed);
    }

    /** Starts the placeholder activity for a full-screen ad; its callbacks come on the main looper. */
    public static void show(Context context, FullScreen callbacks) {
        int id;
        synchronized (SHOWING) {
            id = ++nextId;
            SHOWING.put(id, callbacks);
        }
        Intent intent = new Intent(context, com.google.android.gms.ads.AdActivity.class);
        intent.putExtra(com.google.android.gms.ads.AdActivity.EXTRA_SESSION, id);
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static FullScreen session(int id, boolean remove) {
        synchronized (SHOWING) {
            return remove ? SHOWING.remove(id) : SHOWING.get(id);
        }
    }
}
