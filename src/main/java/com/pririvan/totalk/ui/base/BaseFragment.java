/*
 * Gives fragments one shared loading dialog that cannot be cancelled. The context is saved in
 * onAttach, showProgress creates and shows the dialog, and dismissProgress hides it; a failed show
 * or dismiss is logged instead of thrown.
 */
package com.pririvan.totalk.ui.base;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.pririvan.totalk.R;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.view.LoadingDialog;

public class BaseFragment extends Fragment {
	
	public Context mContext;
	private LoadingDialog mProgress;

	public void dismissProgress() {
        // Does nothing when no dialog exists or it is already hidden.
        if(mProgress != null && mProgress.isShowing()) {
			try {
				mProgress.dismiss();
			} catch(Exception e){
				AppLogger.error("baseFragment dismiss dialog: "+ e.getMessage());
			}
		}
	}
	
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		mContext = context;
	}

	public void showProgress() {
		// Needs onAttach to have run first, since mContext supplies both the string and the dialog
		// context.
		showProgress(mContext.getString(R.string.requesting));
	}

	public void showProgress(String msg) {
		// A dialog that is already showing is kept, so repeated calls do not stack dialogs.
		if(mProgress != null && mProgress.isShowing()) {
			return;
		}
		mProgress = new LoadingDialog(mContext);
		mProgress.setCancelable(false);
		mProgress.setMessage(msg);
		try {
			mProgress.show();
		} catch(Exception e){
			AppLogger.error("baseFragment showDialog dialog: "+ e.getMessage());
		}
	}
}
