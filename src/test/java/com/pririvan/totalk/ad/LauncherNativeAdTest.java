package com.pririvan.totalk.ad;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.pririvan.tkmob.AdServerTestBase;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.cfg.CommonConfig;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.main.LauncherActivity;
import com.pririvan.totalk.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The launcher's native ad: the main screen learns the ad unit of the ad server's "launcher_native"
 * placement; on the next start a VIP's launcher shows that AdMob native ad in its splash.
 */
public class LauncherNativeAdTest extends AdServerTestBase {

    @Test
    public void vipLauncherShowsTheNativeAdFromTheServersUnit() {
        signInWithBackendAccount();
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        Screens.until(() -> !CommonConfig.getInstance().getNativeId().isEmpty());
        assertEquals("ca-app-pub-0000000000000000/1000000006", CommonConfig.getInstance().getNativeId());

        AppConfig.getInstance().setVipInfo("{\"vip\":\"Y\"}");
        // the next process start: App.onCreate loads the launcher's native ad for the stored account
        LauncherNativeAdManager.getInstance().loadNativeAd(app, true);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LauncherActivity.class))
                .setup().get();
        Screens.until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            FrameLayout adLayout = launcher.findViewById(R.id.ad_layout);
            return adLayout != null && adLayout.getChildCount() > 0;
        });
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.ad_launch_layout).getVisibility());
    }
}
