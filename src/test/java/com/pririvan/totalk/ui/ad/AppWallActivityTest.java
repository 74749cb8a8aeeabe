/*
 * Tests the game wall against the ad server test base. Each test signs in, connects with a test
 * token, asks AppWallNativeAd to load and waits until it reports loaded. The first test opens
 * AppWallActivity for the Mintegral source and checks its title and that it added game views. The
 * second opens the games tab of MainActivity and replaces the list with two big-ad rows. It then
 * visits first, second and first again, checking each time that the row holds an ad view.
 */
package com.pririvan.totalk.ui.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.pririvan.tkmob.AdServerTestBase;
import com.pririvan.tkmob.AppWallNativeAd;
import com.pririvan.tkmob.adsource.mintegral.MintegralHelper;
import com.pririvan.totalk.R;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.game.GameMultiAdapter;
import com.pririvan.totalk.ui.game.MainGameFragment;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.view.swiperecyclerview.SwipeRecyclerView;
import com.pririvan.totalk.vo.MultiItemGameEntity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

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
        // The screen is opened only after the wall reports loaded, so it has games to show.
        waitFor(() -> AppWallNativeAd.getInstance().isAppWallLoaded(app, false));

        Intent intent = new Intent(app, AppWallActivity.class);
        intent.putExtra(AppWallActivity.APP_WALL_IS_SHOW_SCROLL_TAG, true);
        // The title extra becomes the action bar title, as the first assertion checks.
        intent.putExtra(AppWallActivity.APP_WALL_SOURCE_title, app.getString(R.string.mit_game_title));
        // The source tag picks the Mintegral wall.
        intent.putExtra(AppWallActivity.APP_WALL_SOURCE_TAG, MintegralHelper.sourceName);
        AppWallActivity screen = Robolectric.buildActivity(AppWallActivity.class, intent).setup().get();

        assertEquals(app.getString(R.string.mit_game_title), screen.getSupportActionBar().getTitle().toString());
        // At least one view has been added to vertical_layout for the loaded games.
        assertTrue(((LinearLayout) screen.findViewById(R.id.vertical_layout)).getChildCount() > 0);
    }

    /**
     * The games list with two big-ad rows: each row shows its own app-wall ad, and the first one
     * still shows it when the list comes back to it after the second one was shown.
     */
    @Test
    public void eachBigAdRowOfTheGameListKeepsItsAd() throws Exception {
        Screens.signIn(app);
        connect("app-wall-test-token");
        AppWallNativeAd.getInstance().requestAd(app);
        // This test needs the big native ad, so it waits on that instead of the whole wall.
        waitFor(() -> AppWallNativeAd.getInstance().isBigNativeAdLoaded());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        // Tapping the games tab shows MainGameFragment, whose list fills from the games index.
        main.findViewById(R.id.tab_main_game).performClick();
        // the list the games index filled
        Screens.until(() -> gameRows(main) != null && ((GameMultiAdapter) gameRows(main).getAdapter()).getData().size() > 0);
        RecyclerView rows = gameRows(main);
        GameMultiAdapter adapter = (GameMultiAdapter) rows.getAdapter();
        // setList replaces the data with exactly two banner-ad rows.
        adapter.setList(List.of(new MultiItemGameEntity(MultiItemGameEntity.TYPE_BANNER_AD),
                new MultiItemGameEntity(MultiItemGameEntity.TYPE_BANNER_AD)));
        // Adapter positions count header views, so the first data row is at
        // getHeaderLayoutCount(); with one header, the rows are 1 and 2.
        int first = adapter.getHeaderLayoutCount();
        // Coming back to the first row after the second has shown catches a first row that lost
        // its ad to the second.
        for (int row : new int[]{first, first + 1, first}) {
            rows.scrollToPosition(row);
            // Scrolling lays out later, so the loop waits until the row's holder exists.
            Screens.until(() -> rows.findViewHolderForAdapterPosition(row) != null);
            View ads = rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.ad_parent);
            assertTrue("row " + row, ads != null && ((LinearLayout) ads).getChildCount() > 0);
        }
    }

    private static RecyclerView gameRows(MainActivity main) {
        MainGameFragment games = Screens.fragment(main.getSupportFragmentManager(), MainGameFragment.class);
        // Returns null while the fragment or its view is missing, and otherwise the RecyclerView
        // inside the SwipeRecyclerView.
        return games == null || games.getView() == null ? null
                : ((SwipeRecyclerView) games.getView().findViewById(R.id.swipeRecyclerView)).getRecyclerView();
    }
}
