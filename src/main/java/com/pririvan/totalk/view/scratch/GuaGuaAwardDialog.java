/*
 * Shows an award dialog with the amount text, a confirm button and a slot for a native ad, sized
 * to 90% of the screen width. If the shared native ad instance already has an ad loaded, it is
 * installed into the slot; otherwise a load is started so a later dialog can show one. On dismiss,
 * an ad that was shown is destroyed and a new load is started.
 */
package com.pririvan.totalk.view.scratch;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pririvan.tkmob.adsource.applovin.ApplovinGuaGuaCardNative;
import com.pririvan.totalk.R;

/**
 * 刮刮卡
 */
public class GuaGuaAwardDialog extends Dialog {

    /**
     * Result of install(); only when true does the dismiss listener destroy and reload the ad.
     */
    boolean adShown;

    public GuaGuaAwardDialog(@NonNull Context context, String money) {
        super(context, R.style.GuaGuaDialog);

        View view= LayoutInflater.from(context).inflate(R.layout.dialog_guagua_award, null);
        FrameLayout layout = view.findViewById(R.id.ad_layout);

        if (ApplovinGuaGuaCardNative.getInstance().isLoaded()) {
            layout.setVisibility(View.VISIBLE);
            adShown = ApplovinGuaGuaCardNative.getInstance().install(layout);
        } else {
            ApplovinGuaGuaCardNative.getInstance().load();
        }

        view.findViewById(R.id.button1).setOnClickListener(this::onConfirmClick);

        setContentView(view);

        // Back presses and outside taps cannot cancel it; the confirm button dismisses it.
        setCancelable(false);

        ((TextView)view.findViewById(R.id.text_award)).setText(money);

        // 设置窗口宽度为屏幕的 90%
        Window window = getWindow();
        if (window != null) {

            WindowManager.LayoutParams params = window.getAttributes();
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            // Example: a 1080 px wide screen gives a 972 px dialog.
            params.width = (int) (screenWidth * 0.9);
            window.setAttributes(params);
        }

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (adShown) {
                    ApplovinGuaGuaCardNative.getInstance().destroy();
                    ApplovinGuaGuaCardNative.getInstance().load();
                }
            }
        });
    }

    private void onConfirmClick(View view) {
        dismiss();
    }
}
