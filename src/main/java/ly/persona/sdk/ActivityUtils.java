package ly.persona.sdk;

import android.app.Activity;
import android.os.Build;

// test the API level and use the old method if API < 17
public final class ActivityUtils {

    public static boolean isActivityFinished(Activity act) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return act == null || act.isFinishing() || act.isDestroyed() ;
        } else {
            return act == null || act.isFinishing();
        }
    }
}
