/*
 * Shows a launcher native ad in a dialog-styled activity stretched to fill the screen. It closes
 * when LauncherNativeAdManager cannot bind an ad to the view, or when the close area is tapped.
 */
package com.pririvan.totalk.ui.ad;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.LauncherNativeAdManager;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.google.android.gms.ads.nativead.NativeAdView;

public class NativeAdDialogActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_ad_dialog);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        NativeAdView adView = findViewById(R.id.unified_native_ad_view);
        // finish does not leave onCreate, so the close listener below is still attached.
        if (!LauncherNativeAdManager.getInstance().bindBannerView(adView)) {
            finish();
        }

        findViewById(R.id.close_layout).setOnClickListener(v -> finish());
    }
}
