package com.pririvan.totalk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.pririvan.tkmob.AdServerTestBase;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.cfg.CommonConfig;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.main.LauncherActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The launcher's native ad: the main screen learns the ad unit of the ad server's "launcher_native"
 * placement; on the next start a VIP's launcher shows that AdMob native ad in its splash.
 */
public class LauncherNativeAdTest extends AdServerTestBase {

    @Test
    public void vipLauncherShowsTheNativeAdFromTheServersUnit() {
        signInWithBackendAccount();
        mainScreenLearnsTheLauncherUnit();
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

    /**
     * The games tab's header shows the same ad in a media view with rounded corners; laid out again
     * at another size (as on a rotation), its corners are cut at the new size.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gameBannerKeepsRoundedCornersAtANewSize() {
        signInWithBackendAccount();
        mainScreenLearnsTheLauncherUnit();
        LauncherNativeAdManager.getInstance().loadNativeAd(app, false);
        Screens.until(() -> LauncherNativeAdManager.getInstance().isAdAvailable());
        FrameLayout header = new FrameLayout(app);
        LauncherNativeAdManager.getInstance().installGameBanner(header);
        View media = header.findViewById(R.id.media_container);
        assertTrue(roundedAt(media, 600, 320));
        assertTrue(roundedAt(media, 400, 240));
    }

    /** Lays the view out at the size and draws it: is its corner pixel cut away and its centre drawn? */
    private static boolean roundedAt(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return Color.alpha(bitmap.getPixel(width - 1, height - 1)) == 0
                && Color.alpha(bitmap.getPixel(width / 2, height / 2)) == 255;
    }
}
