/*
 * Untitled dialog anchored to the bottom of the screen that offers a network call, a system call
 * or cancel. Each tap reports one of the three TYPE constants to the listener and then cancels the
 * dialog. The window is configured in the constructor, before onCreate inflates the layout.
 */
package com.pririvan.totalk.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

import com.pririvan.totalk.R;

public class CallTypeDialog extends Dialog implements View.OnClickListener {

    public static final int TYPE_NETWORK = 0;
    public static final int TYPE_SYSTEM = 1;
    public static final int TYPE_CANCEL = 2;

    private CallTypeClickListener mListener;

    public CallTypeDialog(Context context) {
        this(context, R.style.CallTypeDialog);
    }

    /**
     * requestFeature must run before any content is set, so it belongs here rather than after
     * setContentView in onCreate. A null window makes construction fail.
     */
    private CallTypeDialog(Context context, int themeResId) {
        super(context, themeResId);

        Window window = getWindow();
        if (window == null) {
            throw new NullPointerException("window is null");
        }
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.AnimCallTypeDialog);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        window.requestFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_call_type);

        findViewById(R.id.text_call_network).setOnClickListener(this);
        findViewById(R.id.text_call_system).setOnClickListener(this);
        findViewById(R.id.text_cancel).setOnClickListener(this);

        // Touches outside the dialog do not dismiss it, but the back key can still cancel it
        // without the listener being told.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        int result;
        switch (id) {
            case R.id.text_call_network:
                result = TYPE_NETWORK;
                break;
            case R.id.text_call_system:
                result = TYPE_SYSTEM;
                break;
            // Any other clicked view, including text_cancel, maps to TYPE_CANCEL.
            default:
                result = TYPE_CANCEL;
                break;
        }
        if (mListener != null) {
            mListener.onCallTypeClick(result);
        }
        // Runs after the listener, and also when no listener is set, so every tap closes the
        // dialog.
        cancel();
    }

    public CallTypeDialog setCallTypeClickListener(CallTypeClickListener listener) {
        mListener = listener;
        return this;
    }

    public interface CallTypeClickListener {
        void onCallTypeClick(int type);
    }

}
