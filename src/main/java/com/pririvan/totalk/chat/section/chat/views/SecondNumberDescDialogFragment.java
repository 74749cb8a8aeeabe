/*
 * Shows a full-screen dialog describing a second number. Its confirm button starts a chat with a
 * fixed support id and sends a preset request message. The static show methods add the fragment
 * under a tag and skip the add when one with that tag already exists. The context stored in
 * onAttach is used as the Activity that sizes the window and as the BaseActivity that shows
 * progress, and onCreateDialog builds the window before wiring the button. The back key closes the
 * dialog.
 */
package com.pririvan.totalk.chat.section.chat.views;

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
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.SpringAnimUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.AppLog;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;

public class SecondNumberDescDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener, View.OnClickListener {

    private static final String TAG = "SecondNumberDescDialogFragment";

    /**
     * Set in onAttach, before onCreateDialog and any click use it; it is cast to Activity and
     * BaseActivity there.
     */
    private Context mContext;

    /**
     * Only the confirm button gets a listener; the description view is looked up but left as the
     * layout sets it, and the view container plays an entrance animation.
     */
    private void initView(Dialog dialog) {
        dialog.findViewById(R.id.btn_confire).setOnClickListener(this);
        TextView tvDesc = dialog.findViewById(R.id.up_nick_tv);
        SpringAnimUtils.showAnimation(dialog.findViewById(R.id.view));
    }

    public static void show(FragmentManager fragmentManager) {
        showUpNickDialog(fragmentManager);
    }

    public static void showUpNickDialog(FragmentManager fragmentManager) {
        if (fragmentManager == null) return;
        // The tag lookup stops a second copy from stacking. commitAllowingStateLoss lets the add
        // happen even after the host saved its state, at the cost that the add can be lost if that
        // state is restored.
        Fragment fragment = fragmentManager.findFragmentByTag(TAG);
        if (fragment != null) return;
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(new SecondNumberDescDialogFragment(), TAG);
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            AppLog.error("SecondNumberDescDialogFragment, " + e.getMessage());
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    /**
     * Confirm works only while the IM client is connected. Progress shows before the chat starts
     * and is hidden in both callbacks; success also closes the dialog, while an error leaves it
     * open so the user can try again.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_confire) {
            if (EMClient.getInstance().isConnected()) {
                ((BaseActivity) mContext).showProgress();
                AppUtils.startChat(
                        ((BaseActivity) mContext),
                        "example_support_id",
                        getString(R.string.request_second_num),
                        false,
                        new EMCallBack() {
                            @Override
                            public void onError(int i, String s) {
                                ToastUtils.showShort("Failed");
                                ((BaseActivity) mContext).dismissProgress();
                            }

                            @Override
                            public void onSuccess() {
                                dismiss();
                                ((BaseActivity) mContext).dismissProgress();
                            }

                            @Override
                            public void onProgress(int i, String s) {
                                EMCallBack.super.onProgress(i, s);
                            }
                        }
                );
            } else {
                ToastUtils.showResId(R.string.discounted);
            }
        }
    }

    /**
     * The dialog uses a transparent background and no dimming, so only the layout's own content
     * covers the screen.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //设置Dialog全屏
        Dialog dialog = new Dialog(mContext, R.style.DialogFragmentTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_dialog_second_number_desc);
        dialog.setOnKeyListener(this);
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null && getActivity() != null) {
            //消除黑色边角
            dialogWindow.setBackgroundDrawable(ContextCompat.getDrawable(mContext, android.R.color.transparent));
            //获取有效屏幕宽高度
            Rect rect = new Rect();
            ((Activity) mContext).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            // The height matches the host's visible display frame, which leaves out system bars; a
            // 2200 px frame gives a 2200 px dialog, and a frame of height 0 falls back to
            // MATCH_PARENT.
            int top = rect.height();
            dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, top == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : top);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.dimAmount = 0f; //去掉遮罩
            dialogWindow.setAttributes(lp);
        }
        initView(dialog);
        return dialog;
    }

    /**
     * Back dismisses and is consumed so it does not reach the host; every other key passes
     * through.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            return true;
        }
        return false;
    }

}
