/*
 * Modal dialog for editing AppConfig's clear-data duration as a whole number from 1 to 30. show
 * adds at most one instance, found by its tag. onAttach stores the context that onCreateDialog
 * uses to build a full-width, undimmed dialog prefilled with the current value. Confirming a valid
 * number saves it and posts a clear_data event on the LiveDataBus so listeners can react.
 */
package com.pririvan.totalk.chat.section.chat.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.common.livedatas.LiveDataBus;
import com.pririvan.totalk.util.SpringAnimUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.AppLogger;
import com.hyphenate.easeui.model.EaseEvent;

public class ClearAllDataDurationDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener, View.OnClickListener {
    /**
     * Also serves as the fragment tag, which is how an already-added instance is detected.
     */
    private static final String TAG = "ClearAllDataDurationDialogFragment";

    /**
     * Set in onAttach, which runs before onCreateDialog reads it.
     */
    private Context mContext;
    private EditText mEt;

    private void initView(Dialog dialog) {
        SpringAnimUtils.showAnimation(dialog.findViewById(R.id.view));
        dialog.findViewById(R.id.btn_confire).setOnClickListener(this);
        dialog.findViewById(R.id.tv_back).setOnClickListener(this);
        mEt = dialog.findViewById(R.id.et_input_nickname);
        // Prefill with the stored value and put the cursor after it; for example, 7 becomes "7"
        // with the selection at 1.
        String duration = "" + AppConfig.getInstance().getClearDataDuration();
        mEt.setText(duration);
        mEt.setSelection(duration.length());
    }

    public static void show(FragmentManager fragmentManager) {
        showUpNickDialog(fragmentManager, null);
    }

    public static void showUpNickDialog(FragmentManager fragmentManager, Bundle bundle) {
        if (fragmentManager == null){
            return;
        }
        // An instance with this tag already exists, so a repeated call does not add a second copy.
        if (fragmentManager.findFragmentByTag(ClearAllDataDurationDialogFragment.TAG) != null) {
            return;
        }
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment fragment = new ClearAllDataDurationDialogFragment();
            if(bundle != null) {
                fragment.setArguments(bundle);
            }
            transaction.add(fragment, ClearAllDataDurationDialogFragment.TAG);
            // commitAllowingStateLoss lets the add go through even after the activity's state is
            // saved, at the cost that the add may not be restored later.
            transaction.commitAllowingStateLoss();
        }catch (Exception e){
            AppLogger.error(TAG + ", " + e.getMessage());
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_confire) {
            // The text is trimmed before parsing: " 12 " is saved as 12, while "45", "0" or "abc"
            // show the input error and leave the dialog open.
            String nickname = mEt.getText().toString().trim();
            int value;
            try {
                value = Integer.parseInt(nickname);
            } catch (NumberFormatException e) {
                // Text that is not an integer becomes 0, which the range check then rejects.
                value = 0;
            }
            // Accepted duration range is 1..30
            if(!TextUtils.isEmpty(nickname) && value > 0 && value <= 30) {
                AppConfig.getInstance().setClearDataDuration(value);
                EaseEvent event = EaseEvent.create("clear_data", EaseEvent.TYPE.CONTACT);
                // Listeners on the clear_data channel learn that the setting changed; the dialog
                // closes only after a valid save.
                LiveDataBus.getInstance().getChannel("clear_data").postValue(event);
                dismiss();
            } else {
                ToastUtils.showResId(R.string.input_error);
            }

        } else if (id == R.id.tv_back) {
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(mContext, R.style.DialogFragmentTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_dialog_clear_all_data);
        dialog.setOnKeyListener(this);
        Window window = dialog.getWindow();
        if (window != null && getActivity() != null) {
            window.setBackgroundDrawable(ContextCompat.getDrawable(mContext, android.R.color.transparent));

            Rect rect = new Rect();
            // mContext must be an Activity here, because its visible display frame sets the dialog
            // height so the dialog spans only the visible area.
            Activity act = (Activity) mContext;
            act.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            int height = rect.height();
            // An empty frame measures 0, and in that case the dialog simply fills its parent.
            if (height == 0) {
                height = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Zero dim leaves the screen behind undarkened, and the transparent background leaves
            // the drawn look to the layout.
            layoutParams.dimAmount = 0f;
            window.setAttributes(layoutParams);
        }

        initView(dialog);
        return dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key, so only the confirm or back buttons can close
            // the dialog.
            return true;
        }
        return false;
    }
}
