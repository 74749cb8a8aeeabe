/*
 * A dialog shows one chat message, found by its id, either as text or as a web image, together
 * with a native ad slot. show adds the fragment under a fixed tag with the message id in its
 * arguments. onCreateDialog builds the window, and initView looks up the message, chooses text or
 * image, fills the ad slot and starts an entry animation. The back key is swallowed, so the dialog
 * closes only through the OK button or when the message cannot be shown. Closing reloads the ad
 * when initView recorded that one was displayed.
 */
package com.pririvan.totalk.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.LocalNativeAdManager;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.SpringAnimUtils;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseImageUtils;
import com.hyphenate.easeui.widget.EaseImageView;

public class ShowMsgDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener, View.OnClickListener {

    /**
     * Also serves as the fragment tag, which show uses to refuse a second dialog.
     */
    private static final String TAG = "EditMsgDialogFragment";
    /**
     * Argument key holding the id of the message to display.
     */
    public static final String MSG_ID = "msg_id";

    private View mAnimContainer;
    private Context mContext;
    private Dialog mDialog;

    /**
     * 展示弹框
     *
     * @param fragmentManager fragment管理者
     * @return {@link ShowMsgDialogFragment}
     */
    public static ShowMsgDialogFragment show(FragmentManager fragmentManager, Bundle bundle) {
        // Returns null without showing anything when the manager or bundle is missing, or when a
        // dialog with this tag already exists in the manager.
        if (fragmentManager == null) {
            return null;
        }
        if (null == bundle) {
            return null;
        }
        Fragment fragment = fragmentManager.findFragmentByTag(TAG);
        if (fragment != null) {
            return null;
        }
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            ShowMsgDialogFragment dialogFragment = new ShowMsgDialogFragment();
            dialogFragment.setArguments(bundle);
            transaction.add(dialogFragment, TAG);
            // Allows the commit even after the host's state is saved, at the cost that the
            // fragment may be lost on restore.
            transaction.commitAllowingStateLoss();
            return dialogFragment;
        } catch (Exception e) {
            AppLog.error("ShowMsgDialogFragment, " + e.getMessage());
            return null;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for building the dialog and loading content in initView.
        mContext = context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mDialog = new Dialog(mContext, R.style.EditMsgDialogFragmentTheme);

        Bundle bundle = getArguments();
        // onCreateDialog must still return a dialog, so a bare one is returned while dismissal is
        // requested.
        if (bundle == null) {
            dismiss();
            return mDialog;
        }
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.show_msg_layout);
        mDialog.setOnKeyListener(this);

        Window window = mDialog.getWindow();
        if (window != null) {
            // A transparent window lets the layout's own background show.
            window.setBackgroundDrawable(ContextCompat.getDrawable(mContext, android.R.color.transparent));
        }
        initView(mDialog, bundle);
        return mDialog;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consumes the back key, so back never closes the dialog. Other keys pass through.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ok_tv) {
            dismissDialog();
        }
    }

    private void dismissDialog() {
        // When an ad was shown, it is cleared and reloaded before the dialog closes.
        if (LocalNativeAdManager.isShowingDialog) {
            LocalNativeAdManager.clearAndReload();
        }
        ShowMsgDialogFragment.this.dismiss();
    }

    private void initView(Dialog dialog, Bundle bundle) {
        if (bundle == null) {
            dismissDialog();
            return;
        }

        mAnimContainer = dialog.findViewById(R.id.anim_container);
        String msgId = bundle.getString(MSG_ID, "");

        EMMessage message = EMClient.getInstance().chatManager().getMessage(msgId);
        // When the SDK has no message with this id, the dialog closes without showing anything.
        if (null == message) {
            dismissDialog();
            return;
        }

        String showText = EaseCommonUtils.decodeMsg(mContext, message);

        FrameLayout nativeAdLayout = dialog.findViewById(R.id.ad_layout);
        EaseImageView imageView = dialog.findViewById(R.id.image);
        // Records whether an ad was displayed, so dismissDialog knows whether to reload it.
        LocalNativeAdManager.isShowingDialog = LocalNativeAdManager.displayAd(nativeAdLayout);
        TextView textView = dialog.findViewById(R.id.content);
        // Web image messages carry the image URL as their text body. A missing width or height
        // attribute reads as 0.
        if (message.getBooleanAttribute("em_is_http_img", false)) {
            textView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);

            String messageUrl = ((EMTextMessageBody) message.getBody()).getMessage();
            int width = message.getIntAttribute("em_is_http_img_w", 0);
            int height = message.getIntAttribute("em_is_http_img_h", 0);

            EaseImageUtils.showImage(getContext(), imageView, messageUrl, width, height);
        } else {
            textView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            // Lets long text scroll inside the TextView.
            textView.setMovementMethod(ScrollingMovementMethod.getInstance());
            textView.setText(showText);
        }

        // 确定按钮
        dialog.findViewById(R.id.ok_tv).setOnClickListener(this);
        // The entry animation starts only after the content and the OK listener are in place.
        SpringAnimUtils.showAnimation(mAnimContainer);

    }
}
