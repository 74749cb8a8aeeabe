/*
 * Builds a dialog from the dialog_guagua_lose layout that neither the back key nor an outside
 * touch can close, so its button1, which only dismisses it, is the only way out; the window is
 * widened to 90% of the screen width.
 */
package com.pririvan.totalk.view.scratch;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.pririvan.totalk.R;

public class LoseDialog extends Dialog {

    public LoseDialog(@NonNull Context context) {
        super(context, R.style.GuaGuaDialog);

        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_guagua_lose, null);
        contentView.findViewById(R.id.button1).setOnClickListener((view) -> onCloseClick(view));
        setContentView(contentView);

        /* 点击外部或返回键都不关闭 */
        setCancelable(false);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // For example, on a 1080-pixel-wide screen the dialog becomes 972 pixels wide.
            params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.9);
            window.setAttributes(params);
        }
    }

    private void onCloseClick(View view) {
        dismiss();
    }
}
