/*
 * Shows a popup with the point amount from the "point" argument, with no close icon and the back
 * key swallowed. Its only button plays the close animation and finishes the host activity. show()
 * adds at most one instance and creates it, onCreateDialog sizes a transparent full-width window,
 * and initView fills the text and starts the entry animation right away.
 */
package com.pririvan.totalk.ui.assistance;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pririvan.totalk.R;
import com.pririvan.totalk.util.SpringAnimUtils;
import com.pririvan.totalk.util.AppLog;

/**
 *
 * 拨打电话获得积分
 *
 *
 */
public class CallWonDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener, View.OnClickListener {

    private static final String TAG = "CallWonDialogFragment";

    private Context mContext;

    private View mAnimContainer;

    /**
     * Does nothing until initView has found the animation container.
     */
    private void dismissDialog() {
        if (mAnimContainer == null) {
            return;
        }
        SpringAnimUtils.scaleOutAndDismiss(mAnimContainer, this);
    }

    /**
     * A null bundle returns before mAnimContainer is set, so the dismissDialog call here does
     * nothing.
     */
    private void initView(Dialog dialog, Bundle bundle) {
        if (bundle == null) {
            dismissDialog();
            return;
        }
        mAnimContainer = dialog.findViewById(R.id.anim_container);

        TextView wonAmount = dialog.findViewById(R.id.spread_detail_won_amount);
        wonAmount.setText(bundle.getString("point"));

        // Hiding the close icon and swallowing the back key leave the button as the only exit.
        dialog.findViewById(R.id.iv_close).setVisibility(View.GONE);
        dialog.findViewById(R.id.spread_detail_btn).setOnClickListener(this);

        // 显示动画
        SpringAnimUtils.showAnimation(mAnimContainer);
    }

    /**
     * Skips null input or an instance already attached under TAG. Exceptions during the commit are
     * only logged.
     */
    public static void show(FragmentManager fragmentManager,
                            Bundle bundle) {
        if (fragmentManager == null || bundle == null) {
            return;
        }
        if (fragmentManager.findFragmentByTag(TAG) != null) {
            return;
        }
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            final Fragment fragment = new CallWonDialogFragment();
            fragment.setArguments(bundle);
            transaction.add(fragment, TAG);
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            AppLog.error(TAG + ", " + e.getMessage());
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.spread_detail_btn) {
            // The close animation starts, then the host activity is finished, which also takes
            // this dialog down.
            dismissDialog();
            final Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(mContext, R.style.DialogFragmentTheme);
        Bundle arguments = getArguments();
        if (arguments == null) {
            dismiss();
            return dialog;
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_call_won_layout);
        dialog.setOnKeyListener(this);
        Window window = dialog.getWindow();
        if (window != null && getActivity() != null) {
            window.setBackgroundDrawable(ContextCompat.getDrawable(mContext, android.R.color.transparent));
            // 高度与 Activity 可见区域一致
            Rect rect = new Rect();
            ((Activity) mContext).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            // A height of 0 falls back to MATCH_PARENT.
            int height = rect.height();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height == 0
                    ? ViewGroup.LayoutParams.MATCH_PARENT : height);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.dimAmount = 0F;
            window.setAttributes(layoutParams);
        }
        initView(dialog, arguments);
        return dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true for the back key consumes both its down and up events.
        return KeyEvent.KEYCODE_BACK == keyCode;
    }
}
