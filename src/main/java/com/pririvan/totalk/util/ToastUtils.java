/*
 * Shows toasts from any thread by posting to the main looper, keeping one toast at a time: each
 * new message cancels the one before it.
 */
package com.pririvan.totalk.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.pririvan.totalk.App;

public class ToastUtils {
    private static Toast toast;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs on the main thread through postToast; cancelling the stored toast first replaces the
     * message on screen.
     */
    private static void showToast(final int length, CharSequence msg){
        if(toast != null) toast.cancel();
        toast = Toast.makeText(App.instance(), "", length);
        toast.setText(msg);
        if(toast != null) toast.show();
    }

    private static void postToast(final CharSequence msg, final int length) {
        mainHandler.post(() ->{
            showToast(length, msg);
        });
    }

    public static void showLong(CharSequence msg) {
        postToast(msg, Toast.LENGTH_LONG);
    }

    public static void showShort(CharSequence msg) {
        postToast(msg, Toast.LENGTH_SHORT);
    }

    public static void showResId(@StringRes int str) {
        // The string resource is resolved on the calling thread; only the showing is posted.
        postToast(App.instance().getResources().getText(str), Toast.LENGTH_SHORT);
    }

}
