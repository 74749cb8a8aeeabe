/*
 * Shows a reward popup whose amount comes from the "point" argument. The text and buttons depend
 * on the "isActive" flag. show() adds at most one instance under TAG. onCreateDialog builds a
 * full-width, transparent, undimmed dialog and then calls initView to fill and animate it. Every
 * close goes through dismissDialog's scale-out animation. During the active period the confirm
 * button copies "copyText" to the clipboard and opens a text share with SpreadDetailActivity's
 * request code. Outside that period it finishes the host activity. The back key is consumed, so
 * only the two buttons can close the dialog.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pririvan.totalk.R;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.ClipboardAssistance;
import com.pririvan.totalk.util.ShareHelper;
import com.pririvan.totalk.util.SpringAnimUtils;
import com.pririvan.totalk.util.ToastUtils;

public class SpreadWonDialogFragment extends DialogFragment
        implements DialogInterface.OnKeyListener, View.OnClickListener {

    private static final String TAG = "SpreadWonDialogFragment";

    /**
     * Set in onAttach, which the framework calls before onCreateDialog. It is cast to Activity in
     * onCreateDialog and onClick, so the host context must be an Activity.
     */
    private Context mContext;
    private View mAnimContainer;

    /**
     * Runs the scale-out animation on the container, which then dismisses this fragment. If
     * initView has not yet found the container, nothing happens.
     */
    private void dismissDialog(){
        if (mAnimContainer == null) return;
        SpringAnimUtils.scaleOutAndDismiss(mAnimContainer, this);
    }

    private void initView(Dialog dialog, Bundle bundle){

        // onCreateDialog already returns before calling this method when the arguments are null.
        // This branch only covers a null bundle passed in some other way.
        if (bundle == null){
            dismissDialog();
            return;
        }
        mAnimContainer = dialog.findViewById(R.id.anim_container);
        TextView wonTv = dialog.findViewById(R.id.spread_detail_won_amount);
        TextView contentTv = dialog.findViewById(R.id.spread_detail_won_content);
        Button confirmBtn = dialog.findViewById(R.id.spread_detail_btn);
        wonTv.setText(bundle.getString("point"));
        // 是否是活动期间
        boolean isActive = bundle.getBoolean("isActive");
        if (isActive){
            contentTv.setText(R.string.send_msg_to_facebook);
            confirmBtn.setText(R.string.share_to_friends);
        }else {
            // Outside the active period the close icon is hidden, so the confirm button is the
            // only way out.
            dialog.findViewById(R.id.iv_close).setVisibility(View.GONE);
            contentTv.setText(R.string.add_your_wallet);
            confirmBtn.setText(R.string.great);
        }

        dialog.findViewById(R.id.iv_close).setOnClickListener(this);
        dialog.findViewById(R.id.spread_detail_btn).setOnClickListener(this);

        SpringAnimUtils.showAnimation(mAnimContainer);
    }

    /**
     * Returns early when a fragment with TAG is already registered, so repeated calls never stack
     * two popups. commitAllowingStateLoss lets the add go through even after the host has saved
     * its state.
     */
    public static void show(FragmentManager fragmentManager, Bundle bundle){
        if (fragmentManager == null || bundle == null) return;

        if (fragmentManager.findFragmentByTag(TAG) != null) {
            return;
        }
        try {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            Fragment fragment = new SpreadWonDialogFragment();
            fragment.setArguments(bundle);
            ft.add(fragment, TAG);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            AppLog.error("SpreadWonDialogFragment, " + e.getMessage());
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
        if (id == R.id.iv_close){
            dismissDialog();
        }else if (id == R.id.spread_detail_btn){
            Bundle arguments = getArguments();
            if (arguments == null) return;
            boolean isActive = arguments.getBoolean("isActive");
            // Outside the active period, confirming finishes the host activity. dismissDialog
            // still runs afterwards.
            if (!isActive){
                ((Activity) mContext).finish();
            }else {
                // The same text is put on the clipboard and handed to the share builder. The user
                // can paste it even if the share target ignores the text extra.
                String copyText = arguments.getString("copyText");
                ClipboardAssistance.copyToClipboard(mContext, copyText);
                ToastUtils.showResId(R.string.message_for_sharing_copied);

                new ShareHelper.Builder(((Activity) mContext))
                        .setContentType("text/plain")
                        .setTextContent(copyText)
                        .setRequestCode(SpreadDetailActivity.SHARE_REQUESTCODE_CODE)
                        .build()
                        .share();
            }
            dismissDialog();
        }
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

        // A dialog must always be returned, even when the arguments are missing. In that case it
        // is dismissed at once and never filled.
        Dialog dialog = new Dialog(mContext, R.style.DialogFragmentTheme);

        Bundle arguments = getArguments();
        if (arguments == null){
            dismiss();
            return dialog;
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_spread_won_layout);
        dialog.setOnKeyListener(this);
        Window window = dialog.getWindow();
        if (window != null && getActivity() != null) {
            window.setBackgroundDrawable(ContextCompat.getDrawable(mContext, android.R.color.transparent));
            Rect rect = new Rect();
            final View view = ((Activity) mContext).getWindow().getDecorView();
            // The height is taken from the activity's visible display frame. If the frame reports
            // 0, the height falls back to -1 (MATCH_PARENT). The width is always -1, so the dialog
            // spans the full width.
            view.getWindowVisibleDisplayFrame(rect);
            int height = rect.height();
            if (height == 0) {
                height = -1;
            }
            window.setLayout(-1, height);
            WindowManager.LayoutParams attributes = window.getAttributes();
            // A dim amount of 0 leaves the screen behind undarkened; the transparent background
            // above keeps it visible.
            attributes.dimAmount = 0.0f;//画面昏暗度 = 1-透明度
            window.setAttributes(attributes);
        }

        initView(dialog, arguments);

        return dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the dialog cannot be cancelled that way. Other
        // keys are passed on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }

}
