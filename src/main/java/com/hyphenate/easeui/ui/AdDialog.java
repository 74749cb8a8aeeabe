/*
 * Shows a full-screen ad dialog that closes itself when a countdown ends or the cancel view is
 * tapped. show() removes any instance under the same tag, adds a fresh one with an empty arguments
 * bundle and hands it the listener. The lifecycle then runs onAttach, which stores the context,
 * and onCreateDialog, which sizes the window and calls initView. initView shows the native ad when
 * one installs, otherwise a clickable fallback image, and starts the countdown. The back key is
 * swallowed, and onDestroy tells the listener whether the native ad was shown.
 */
package com.hyphenate.easeui.ui;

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
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pririvan.tkmob.LocalNativeAd;
import com.hyphenate.easeui.R;
import com.hyphenate.easeui.widget.CountDownView;

public class AdDialog extends DialogFragment implements DialogInterface.OnKeyListener, View.OnClickListener {
    private static final String TAG = "AdDialogFragment";
    private Context mContext;
    /**
     * Result of installNativeAd in initView, reported through showAd when the fragment is
     * destroyed.
     */
    private boolean nativeAdIsShow;

    public interface AdDialogListener{
        void loadFinish();
        void showAd(boolean isShow);
        void defaultOnClick();
    }
    private AdDialogListener mAdDialogListener;

    private void dismissDialog(){
        // The isAdded check stops dismissAllowingStateLoss from running on a fragment that is no
        // longer attached, for example on a second dismiss request.
        if (isAdded()){
            dismissAllowingStateLoss();
        }
    }

    private void initView(Dialog dialog, Bundle arguments) {
        // === 广告加载开始 ===
        ImageView defaultAdImg = dialog.findViewById(R.id.default_ad_img);
        FrameLayout frameLayout = dialog.findViewById(R.id.ad_layout);
        // true means the ad view was filled, so the fallback image is hidden; false shows the
        // image instead and routes its clicks to defaultOnClick.
        nativeAdIsShow = LocalNativeAd.getInstance().installNativeAd(mContext, frameLayout);
        if (nativeAdIsShow){
            defaultAdImg.setVisibility(View.GONE);
            frameLayout.setVisibility(View.VISIBLE);
        }else{
            defaultAdImg.setVisibility(View.VISIBLE);
            frameLayout.setVisibility(View.GONE);
            defaultAdImg.setOnClickListener(view -> {
                if (mAdDialogListener != null){
                    mAdDialogListener.defaultOnClick();
                }
            });
        }
        // === 广告加载结束 ===

        // === 倒计时开始 ===
        CountDownView countDownView3 = dialog.findViewById(R.id.cd_view3);
        countDownView3.start();
        // When the countdown finishes, loadFinish fires before the dialog is dismissed; the cancel
        // path below dismisses without calling loadFinish.
        countDownView3.setOnLoadingFinishListener(() -> {
            if (mAdDialogListener != null){
                mAdDialogListener.loadFinish();
            }
            //倒计时结束关闭对话框
            dismissDialog();
        });
        // === 倒计时结束 ===

        // === 关闭按钮监听 开始===
        View tvCancel = dialog.findViewById(R.id.cancel);
        tvCancel.setOnClickListener(view -> {
            countDownView3.cancel();
            dismissDialog();
        });
        // === 关闭按钮监听 结束===
    }

    private void setAdDialogListener(AdDialogListener adDialogListener){
        mAdDialogListener = adDialogListener;
    }

    public static void show(FragmentManager fragmentManager, AdDialogListener adDialogListener) {
        if (fragmentManager == null) {
            return;
        }
        try {
            AdDialog dialogFragment = (AdDialog) fragmentManager.findFragmentByTag(TAG);
            if (dialogFragment != null) {
                // Dismisses a previous instance found by the tag before a new one is added under
                // it.
                dialogFragment.dismissAllowingStateLoss();
            }
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            AdDialog dialog = new AdDialog();
            Bundle arguments = new Bundle();
            // An empty bundle is still needed, because onCreateDialog dismisses the dialog when
            // getArguments is null.
            dialog.setArguments(arguments);
            fragmentTransaction.add(dialog, TAG);
            // The listener lives only in a field, not in the arguments, so an instance recreated
            // by the framework has none, and each callback is skipped by its null check.
            dialog.setAdDialogListener(adDialogListener);
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            return;
        }

    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(mContext, R.style.DialogFragmentTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ad_dialog);
        dialog.setOnKeyListener(this);
        Bundle mBundle = getArguments();
        if (null == mBundle) {
            dismiss();
            return dialog;
        }
        Window window = dialog.getWindow();
        if (window != null && getActivity() != null) {
            window.setBackgroundDrawable(ContextCompat.getDrawable(mContext, android.R.color.transparent));
            // Casts the context to Activity, so the host must be one. The visible display frame's
            // height becomes the window height: a frame 2260 px tall gives a 2260 px dialog, and 0
            // falls back to MATCH_PARENT.
            Rect frame = new Rect();
            ((Activity) mContext).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            int statusBarHeight = frame.height();
            int height = statusBarHeight == 0 ? WindowManager.LayoutParams.MATCH_PARENT : statusBarHeight;
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, height);
            WindowManager.LayoutParams windowParams = window.getAttributes();
            windowParams.dimAmount = 0.0f;
            window.setAttributes(windowParams);
        }

        initView(dialog, mBundle);

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdDialogListener != null){
            // Runs however the dialog closed, whether by countdown or by cancel.
            mAdDialogListener.showAd(nativeAdIsShow);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consumes BACK so the dialog cannot be closed that way; other keys return false and go to
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }
}
