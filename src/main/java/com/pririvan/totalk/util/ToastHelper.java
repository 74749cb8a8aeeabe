/*
 * Shows toasts from any thread by posting each request to the main looper. There the previous
 * toast is cancelled before the new one is shown, so only the latest message stays visible.
 */
package com.pririvan.totalk.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.pririvan.totalk.App;

public class ToastHelper {

    private static Toast toast;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void showResId(@StringRes int resId) {
        // getText keeps any styling from the string resource. The lookup runs on the caller's
        // thread, and only the display is posted.
        showOnMain(App.getInstance().getResources().getText(resId));
    }

    public static void show(CharSequence content) {
        showOnMain(content);
    }

    private static void showOnMain(CharSequence content) {
        mainHandler.post(
                () -> {
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(App.getInstance(), "", Toast.LENGTH_SHORT);
                    toast.setText(content);
                    if (toast != null) {
                        toast.show();
                    }
                });
    }
}
