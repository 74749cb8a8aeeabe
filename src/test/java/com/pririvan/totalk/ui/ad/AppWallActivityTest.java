package com.pririvan.totalk.ui.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;

import com.pririvan.tkmob.AdServerTestBase;
import com.pririvan.tkmob.AppWallNativeAd;
import com.pririvan.tkmob.adsource.mintegral.MintegralHelper;
import com.pririvan.totalk.R;
import com.pririvan.totalk.testing.Screens;

import org.junit.Test;
import org.robolectric.Robolectric;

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
        waitFor(() -> AppWallNativeAd.getInstance().isAppWallLoaded(app, false));

        Intent intent = new Intent(app, AppWallActivity.class);
        intent.putExtra(AppWallActivity.APP_WALL_IS_SHOW_SCROLL_TAG, true);
        intent.putExtra(AppWallActivity.APP_WALL_SOURCE_title, app.getString(R.string.mit_game_title));
        intent.putExtra(AppWallActivity.APP_WALL_SOURCE_TAG, MintegralHelper.sourceName);
        AppWallActivity screen = Robolectric.buildActivity(AppWallActivity.class, intent).setup().get();

        assertEquals(app.getString(R.string.mit_game_title), screen.getSupportActionBar().getTitle().toString());
        assertTrue(((LinearLayout) screen.findViewById(R.id.vertical_layout)).getChildCount() > 0);
    }
}
