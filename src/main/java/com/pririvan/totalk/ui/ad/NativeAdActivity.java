/*
 * Shows a full-screen native ad with an optional app wall list below it. onCreate first lets
 * LocalNativeAdManager render into the ad frame. It stores whether that worked in the static
 * isShowingDialog flag and falls back to DefaultNativeAdHelper if not. The app wall is installed
 * only when it reports loaded, and the "you may like" heading views are hidden whenever nothing is
 * installed. onDestroy reads the same flag to clear and reload the local ad, then destroys the app
 * wall ad.
 */
package com.pririvan.totalk.ui.ad;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pririvan.tkmob.AppWallNativeAd;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.DefaultNativeAdHelper;
import com.pririvan.totalk.ad.LocalNativeAdManager;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.AppLog;

public class NativeAdActivity extends BaseActivity {

    /**
     * Set in the constructor, so the back delay counts from object creation, not from when the
     * screen appears.
     */
    private final long mStartTime;

    public NativeAdActivity() {
        mStartTime = System.currentTimeMillis();
    }

    @Override
    public void onBackPressed() {
        // Example: a back press 1500 ms after creation is ignored; one at 2000 ms or later closes
        // the screen normally.
        if(System.currentTimeMillis() - mStartTime >= 2000L) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_ad_layout);
        final FrameLayout adLayout = findViewById(R.id.ad_layout);
        // The flag is static and shared, and onDestroy decides on reload from the value stored
        // here.
        LocalNativeAdManager.isShowingDialog = LocalNativeAdManager.showInFrame(adLayout, getResources().getColor(R.color.black));
        if (!LocalNativeAdManager.isShowingDialog) {
            DefaultNativeAdHelper.showDefaultNativeAd(this, adLayout, false);
        }
        adLayout.post(new Runnable() {
            @Override
            public void run() {
                // The cast requires the ad frame's parent to be a LinearLayout. The fullscreen
                // flag is cleared only after the first layout pass.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) adLayout.getLayoutParams();
                AppLog.debug("layoutParams::::: =====>>>> " + layoutParams.topMargin);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        });
        LinearLayout layout = findViewById(R.id.app_wall_layout);
        if (AppWallNativeAd.getInstance().isAppWallLoaded(this, true)) {
            // The install result is also kept in the static AppWallNativeAd.loaded field.
            AppWallNativeAd.loaded = AppWallNativeAd.getInstance().installVertical(this, layout);
            if (!AppWallNativeAd.loaded) {
                findViewById(R.id.you_may_like_line).setVisibility(View.GONE);
                findViewById(R.id.you_may_like_tv).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.you_may_like_line).setVisibility(View.GONE);
            findViewById(R.id.you_may_like_tv).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.debug("NativeAdActivity onDestroy");
        if (LocalNativeAdManager.isShowingDialog) {
            LocalNativeAdManager.clearAndReload();
        }
        AppWallNativeAd.getInstance().destroyAd(this);
    }
}
