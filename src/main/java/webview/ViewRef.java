/*
 * Weak View reference that lets the view be garbage collected.
 */
package webview;

import android.view.View;

import java.lang.ref.WeakReference;

public class ViewRef extends WeakReference<View> {
    public ViewRef(View referent) {
        super(referent);
    }
}
