/*
 * Full-screen dialog that announces an increase in points, with a close button and a share button;
 * the back key is consumed so it cannot close the dialog. Its arguments come from
 * SpreadDetailActivity.initData: currentPoint, unit, increasedPoint and copyText. show adds at
 * most one instance, found by tag. Sharing copies the text and starts the share with the
 * activity's request code, so the result reaches SpreadDetailActivity.onActivityResult and can be
 * reported there.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pririvan.totalk.R;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.ClipboardAssistance;
import com.pririvan.totalk.util.ShareHelper;
import com.pririvan.totalk.util.SpringAnimUtils;
import com.pririvan.totalk.util.ToastUtils;

public class SpreadIncreasedDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener, View.OnClickListener {

    private static final String TAG = "SpreadIncreasedDialogFragment";
    private View mAnimContainer;

    private Context mContext;
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The context is kept because it is later cast to Activity to size the window and to start
        // the share.
        mContext = context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog mDialog = new Dialog(mContext, R.style.DialogFragmentTheme);
        Bundle arguments = getArguments();
        // Without arguments the dialog is dismissed and an empty dialog is returned, since
        // initView reads every value from the bundle.
        if (arguments == null) {
            dismiss();
            return mDialog;
        }

        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_spread_increased_layout);
        mDialog.setOnKeyListener(this);

        Window window = mDialog.getWindow();
        if (window != null && getActivity() != null) {
            window.setBackgroundDrawable(ContextCompat.getDrawable(mContext, android.R.color.transparent));
            Rect rect = new Rect();
            Activity activity = (Activity) mContext;
            // The height is the host window's visible display frame, so the dialog covers only the
            // area the activity can show.
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            int height = rect.height();
            // A frame height of 0 falls back to MATCH_PARENT so the dialog is not laid out with no
            // height.
            height = height == 0 ? WindowManager.LayoutParams.MATCH_PARENT : height;
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, height);

            WindowManager.LayoutParams lp = window.getAttributes();
            // A dim amount of 0 leaves the screen behind undimmed; the layout draws its own
            // backdrop.
            lp.dimAmount = 0;
            window.setAttributes(lp);
        }
        initView(mDialog, arguments);
        return mDialog;
    }

    private void initView(Dialog dialog, Bundle bundle) {
        mAnimContainer = dialog.findViewById(R.id.anim_container);
        TextView spreadWonAmount = dialog.findViewById(R.id.spread_detail_won_amount);
        // Missing keys give the text "null", so for example currentPoint "100" with no unit shows
        // "100 null".
        String tempStr = bundle.getString("currentPoint") + " " + bundle.getString("unit");
        spreadWonAmount.setText(tempStr);
        TextView increasedTV = dialog.findViewById(R.id.increased_tv);
        tempStr = bundle.getString("increasedPoint") + " " + bundle.getString("unit");
        tempStr = String.format(getString(R.string.congrats_you_get_pt), tempStr);
        increasedTV.setText(tempStr);
        dialog.findViewById(R.id.iv_close).setOnClickListener(this);
        dialog.findViewById(R.id.spread_detail_btn).setOnClickListener(this);
        SpringAnimUtils.showAnimation(mAnimContainer);
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key, so only the two buttons close the dialog.
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                dismissDialog();
                break;
            case R.id.spread_detail_btn:
                Bundle arguments = getArguments();
                if (arguments == null) {
                    return;
                }

                // The dialog starts its close animation before the share starts.
                dismissDialog();
                String copyText = arguments.getString("copyText");
                ClipboardAssistance.copyToClipboard(mContext, copyText);
                ToastUtils.showResId(R.string.message_for_sharing_copied);
                new ShareHelper.Builder((Activity) mContext)
                        .setContentType("text/plain")
                        .setTextContent(copyText)
                        .setRequestCode(SpreadDetailActivity.SHARE_REQUESTCODE_CODE)
                        .build()
                        .share();
                break;
        }
    }

    /**
     * 关闭弹框
     */
    private void dismissDialog() {
        if (mAnimContainer == null) {
            return;
        }

        // The scale-out animation is given the fragment so it can dismiss it; without the
        // container nothing is dismissed.
        SpringAnimUtils.scaleOutAndDismiss(mAnimContainer, this);
    }

    public static void show(FragmentManager fragmentManager, Bundle bundle) {
        String dialogTag = "SpreadIncreasedDialogFragment";
        if (fragmentManager == null || bundle == null) {
            return;
        }
        // An existing fragment with this tag means a dialog is already shown, so a second one is
        // not added.
        if (fragmentManager.findFragmentByTag(dialogTag) != null) {
            return;
        }

        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            DialogFragment fragment = new SpreadIncreasedDialogFragment();
            fragment.setArguments(bundle);
            transaction.add(fragment, dialogTag);
            // commitAllowingStateLoss lets the dialog be added even after state is saved; any
            // exception from the transaction is logged.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            AppLog.error(TAG + ", " + e.getMessage());
        }
    }
}
