package com.pririvan.totalk.ui.ad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pririvan.tkmob.AdServerTestBase;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.LauncherNativeAdManager;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.testing.Screens;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The launcher's native ad that loads while another screen is in front (App.onCreate's load of a
 * VIP's ad) opens over it in NativeAdDialogActivity, which its close button closes.
 */
public class NativeAdDialogActivityTest extends AdServerTestBase {

    @Test
    public void nativeAdLoadedOverTheMainScreenOpensInItsDialog() {
        signInWithBackendAccount();
        mainScreenLearnsTheLauncherUnit();
        AppConfig.getInstance().setVipInfo("{\"vip\":\"Y\"}");

        LauncherNativeAdManager.getInstance().loadNativeAd(app, true);
        NativeAdDialogActivity dialog = Robolectric.buildActivity(NativeAdDialogActivity.class,
                Screens.started(app, NativeAdDialogActivity.class)).setup().get();
        assertFalse(dialog.isFinishing());
        dialog.findViewById(R.id.close_layout).performClick();
        assertTrue(dialog.isFinishing());
    }
}
