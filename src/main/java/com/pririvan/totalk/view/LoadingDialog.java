/*
 * Progress dialog using the app's custom dialog style; it keeps the context so a message can be
 * set from a string resource id.
 */
package com.pririvan.totalk.view;

import android.app.ProgressDialog;
import android.content.Context;

import androidx.annotation.NonNull;

import com.pririvan.totalk.R;

public class LoadingDialog extends ProgressDialog {

    private Context context;

    public LoadingDialog(@NonNull Context context) {
        super(context, R.style.CustomProgressDialog);
        this.context = context;
    }

    public void setMessageFromResource(int message_id) {
        this.setMessage(context.getString(message_id));
    }
}
