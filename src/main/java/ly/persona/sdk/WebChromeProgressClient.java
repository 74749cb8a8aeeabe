/*
 * Calls onHalfLoaded once, the first time page progress goes above 50. Subclasses override it, and
 * setting progressReported back to false arms it again.
 */
package ly.persona.sdk;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WebChromeProgressClient extends WebChromeClient {
    public boolean progressReported = false;

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if(newProgress > 50 && !progressReported){
            progressReported = true;
            onHalfLoaded();
        }

        super.onProgressChanged(view, newProgress);
    }

    public void onHalfLoaded() {
    }
}
