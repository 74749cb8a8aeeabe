/*
 * Searches for a game by typing into the search field and sending the keyboard's search action,
 * then finds the result row by its title. Clicking PLAY should start `WebActivity` with the game's
 * id. The test then checks that the backend's "gameHistory" table lists that game for the
 * signed-in account. Taking the game page through pause, stop and destroy is expected to write an
 * "account/gameId" entry to "gamePlayTime". The search term should also be saved in `AppConfig`'s
 * search history.
 */
package com.pririvan.totalk.ui.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.other.WebActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class GameSearchTest extends AppTestBase {

    /**
     * A search lists the matching games; PLAY opens the game page, which the backend keeps in the
     * account's history, and leaving the page reports the play time.
     */
    @Test
    public void searchPlayRecordsHistoryAndPlayTime() {
        String accountId = Screens.signIn(app);
        GameHotSearchActivity search = Robolectric.buildActivity(GameHotSearchActivity.class,
                new Intent(app, GameHotSearchActivity.class)).setup().get();
        EditText field = search.findViewById(R.id.search_et);
        field.setText("word");
        // Sends the search action the keyboard's search key would send, which is what starts the
        // query.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ViewGroup results = search.findViewById(R.id.search_lv);
        // A one-element array, so the polling lambda can hand the found row back out.
        View[] row = new View[1];
        Screens.until(() -> (row[0] = rowTitled(results, "Word Hunt")) != null);
        // Only one row matches "word".
        assertEquals(1, results.getChildCount());

        row[0].findViewById(R.id.game_play).performClick();
        Intent page = Screens.started(search, WebActivity.class);
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("g3", page.getStringExtra("gameId"));
        Map<String, Object> history = backend.store().table("gameHistory");
        // The `containsKey` check comes first, so the cast never runs on a missing entry.
        Screens.until(() -> history.containsKey(accountId) && ((List<?>) history.get(accountId)).contains("g3"));

        ActivityController<WebActivity> game = Robolectric.buildActivity(WebActivity.class, page).setup();
        // Leaving the page runs its lifecycle down to destroy, which is expected to report how
        // long the game was played.
        game.pause().stop().destroy();
        Map<String, Object> playTime = backend.store().table("gamePlayTime");
        // Play time is keyed by account id and game id joined with a slash.
        Screens.until(() -> playTime.containsKey(accountId + "/g3"));
        assertTrue(AppConfig.getInstance().getSearchGameHistory().contains("word"));
    }

    private static View rowTitled(ViewGroup results, String title) {
        for (int i = 0; i < results.getChildCount(); i++) {
            TextView name = results.getChildAt(i).findViewById(R.id.game_title);
            // `contentEquals` compares the shown `CharSequence` directly, styled text included,
            // without converting it to a `String` first.
            if (name != null && title.contentEquals(name.getText())) {
                return results.getChildAt(i);
            }
        }
        return null;
    }
}
