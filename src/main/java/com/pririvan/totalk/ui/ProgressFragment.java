/*
 * Base fragment that keeps the attached Context in a public field for subclasses and shows or
 * hides a single non-cancelable progress dialog with a message.
 */
package com.pririvan.totalk.ui;

import android.content.Context;
import androidx.fragment.app.Fragment;

import com.pririvan.totalk.R;
import com.pririvan.totalk.view.CustomProgressDialog;

/**
 * Base fragment with showRequesting and hideRequesting method.
 */
public class ProgressFragment extends Fragment {
    /**
     * Activity context access by sub class.
     */
    public Context context;
    private CustomProgressDialog progressDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    public void showRequesting() {
        showProgress(context.getString(R.string.requesting));
    }

    public void showProgress(String msg) {
        // A dialog that is already showing is kept, so repeated calls do not stack dialogs; the
        // new message is dropped in that case.
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        progressDialog = new CustomProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
