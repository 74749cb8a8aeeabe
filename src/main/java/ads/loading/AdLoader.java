/*
 * Contract for an ad that accepts a load listener and can be shown in an Activity.
 */
package ads.loading;

import android.app.Activity;

public interface AdLoader {
    void show(Activity activity);

    void setAdLoadListener(AdLoadListener listener);
}
