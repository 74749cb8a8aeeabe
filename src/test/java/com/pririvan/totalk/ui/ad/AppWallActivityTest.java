package com.pririvan.totalk.ui.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import com.pririvan.tkmob.AdServerTestBase;
import com.pririvan.tkmob.AppWallNativeAd;
import com.pririvan.tkmob.adsource.mintegral.MintegralHelper;
import com.pririvan.totalk.R;
import com.pririvan.totalk.testing.Await;
import com.pririvan.totalk.testing.Screens;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * The game wall: once the app wall's sources (from the ad server's "app_wall_native" placement) have
 * loaded, the game list's Mintegral tile opens AppWallActivity, which shows its games.
 */
public class AppWallActivityTest extends AdServerTestBase {

    @Test
    public void loadedGameWallShowsInItsScreen() throws Exception {
        Screens.signIn(app);
        connect("app-wall-test-token");
        AppWallNativeAd.getInstance().requestAd(app);
        // A request made while the app's side of the socket still opens is queued and sent 200 ms
        // after it opens (TkMobManager): the looper's clock moves on with the wait, as a phone's does.
        Await.until(() -> AppWallNativeAd.getInstance().isAppWallLoaded(app, false),
                () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)));

        Intent intent = new Intent(app, AppWallActivity.class);
        intent.putExtra(AppWallActivity.APP_WALL_IS_SHOW_SCROLL_TAG, true);
        intent.putExtra(AppWallActivity.APP_WALL_SOURCE_title, app.getString(R.string.mit_game_title));
        intent.putExtra(AppWallActivity.APP_WALL_SOURCE_TAG, MintegralHelper.sourceName);
        AppWallActivity screen = Robolectric.buildActivity(AppWallActivity.class, intent).setup().get();

        assertEquals(app.getString(R.string.mit_game_title), screen.getSupportActionBar().getTitle().toString());
        assertTrue(((LinearLayout) screen.findViewById(R.id.vertical_layout)).getChildCount() > 0);
    }
}
