/*
 * Progress dialog with the app's custom style. It adds a setMessage overload that takes a string
 * resource id and resolves it with the context passed to the constructor.
 */
package com.pririvan.totalk.view;

import android.app.ProgressDialog;
import android.content.Context;

import com.pririvan.totalk.R;

public class CustomProgressDialog extends ProgressDialog {

    private Context mContext;

    public CustomProgressDialog(Context context) {
        super(context, R.style.CustomProgressDialog);
        mContext = context;
    }

    public void setMessage(int resId) {
        setMessage(mContext.getString(resId));
    }

}
