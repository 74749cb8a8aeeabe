/*
 * Shows a full-screen notice dialog before a device is bound, with HTML text whose links open in
 * an external viewer. show() adds at most one instance, found by TAG, to the given
 * FragmentManager. onAttach stores the context, and onCreateDialog then builds the Dialog from it,
 * sizes it to the activity's visible area and calls initView to wire the text and buttons back to
 * onClick. The confirm button clears DeviceEmptyFragment.sIsShow and dismisses the dialog, the
 * back link only dismisses it, and onKey consumes the hardware back key.
 */
package com.pririvan.totalk.ui.goip;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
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
import com.pririvan.totalk.ui.DeviceEmptyFragment;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.SpringAnimUtils;
import com.safedk.android.utils.Logger;

/**
 * Notice dialog shown before binding a device. The back key is swallowed, so only the confirm or
 * back buttons close it, and only confirm clears DeviceEmptyFragment.sIsShow.
 */
public class BeforeBindDeviceDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener, View.OnClickListener {
    /**
     * Serves both as the fragment tag that show() uses to detect an instance already added and as
     * the prefix for log messages.
     */
    private static final String TAG = "BeforeBindDeviceDialogFragment";
    /**
     * Assigned in onAttach and read in onCreateDialog, which the framework calls after attachment,
     * so it is set by the time the dialog is built.
     */
    private Context mContext;

    /**
     * Runs after setContentView, so every findViewById here resolves against the dialog layout;
     * the text is turned into clickable spans that route taps to openLink.
     */
    private void initView(final Dialog dialog) {
        TextView textView = dialog.findViewById(R.id.content_tv);
        View parent = dialog.findViewById(R.id.view);
        SpringAnimUtils.showAnimation(parent);
        String content = getString(R.string.before_binding_content2);
        CharSequence linkText = AppUtils.linkifyHtml(content, this::openLink);
        textView.setText(linkText);
        // Without this movement method the link spans are drawn but do not respond to taps; the
        // transparent highlight on the next line removes the colored box shown while a link is
        // pressed.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(getResources().getColor(android.R.color.transparent));

        View confirm = dialog.findViewById(R.id.btn_confire);
        View tvBack = dialog.findViewById(R.id.tv_back);

        confirm.setOnClickListener(this);
        tvBack.setOnClickListener(this);
    }

    /**
     * A null url is ignored; any other url is wrapped in an ACTION_VIEW intent and started from
     * this fragment.
     */
    private void openLink(String url) {
        if (url == null) {
            return;
        }

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivitySafe(this, intent);
    }

    /**
     * A null manager is ignored, and an existing fragment under TAG means the dialog is already
     * added, so no duplicate is stacked; commitAllowingStateLoss lets the add go through even
     * after state is saved, and exceptions are logged instead of thrown.
     */
    public static void show(FragmentManager manager) {
        if (manager == null) {
            return;
        }

        Fragment fragment = manager.findFragmentByTag(TAG);
        if (fragment != null) {
            return;
        }

        try {
            BeforeBindDeviceDialogFragment dialogFragment = new BeforeBindDeviceDialogFragment();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(dialogFragment, TAG);
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            AppLog.error(TAG + ", " + e.getMessage());
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Ids other than the confirm button fall here, and only tv_back dismisses; any other id
        // returns with no effect.
        if (id != R.id.btn_confire) {
            // 点击返回键
            if (id == R.id.tv_back) {
                dismiss();
            }
            return;
        }

        // Only the confirm path clears this shared static flag; the back link closes the dialog
        // and leaves the flag as it was.
        DeviceEmptyFragment.sIsShow = false;
        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(mContext, R.style.DialogFragmentTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_dialog_before_bind_device);
        // Registering this fragment as key listener lets onKey consume the back key, so the dialog
        // closes only through its buttons.
        dialog.setOnKeyListener(this);
        Window window = dialog.getWindow();
        // The window is only adjusted when it exists and the fragment has an activity; otherwise
        // the dialog keeps the theme's default layout.
        if (window != null && getActivity() != null) {
            Drawable drawable = ContextCompat.getDrawable(mContext, android.R.color.transparent);
            window.setBackgroundDrawable(drawable);
            Rect rectangle = new Rect();
            ((Activity) mContext).getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
            int height = rectangle.height();
            // The visible frame can report height 0 before the activity is laid out, so the window
            // falls back to MATCH_PARENT instead of a zero height.
            if (height == 0) {
                height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
            WindowManager.LayoutParams wLayoutParams = window.getAttributes();
            // A dim amount of 0 turns off background dimming, so with the transparent background
            // set above the activity stays fully visible behind the content.
            wLayoutParams.dimAmount = 0.0F;
            window.setAttributes(wLayoutParams);
        }
        initView(dialog);
        return dialog;
    }

    /**
     * Logs a fixed debug line, returns on a null intent and otherwise starts the intent from the
     * given fragment.
     */
    public static void startActivitySafe(Fragment frg, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        
        frg.startActivity(intent);
    }

    /**
     * Returning true for KEYCODE_BACK consumes both its down and up events; every other key
     * returns false and keeps default handling.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // 拦截返回键
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
