/*
 * Checks a game category's "more" list and the play-history list, which are the same
 * `GameMoreListActivity` opened with different "tag" extras. `open` builds the screen and waits
 * until its adapter holds the first page. `names` reads the titles from the adapter data, and
 * `play` lays out the recycler and clicks a row's play button. The backend's "gameHistory" table,
 * keyed by account id, records each play, and the history screen is expected to list those games
 * in the table's order.
 */
package com.pririvan.totalk.ui.game;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.pririvan.totalk.R;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.view.swiperecyclerview.SwipeRecyclerView;
import com.pririvan.totalk.vo.MultiMoreItemGameEntity;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GameMoreListTest extends AppTestBase {

    /**
     * A category's "more" list shows its games; each one played goes to the front of the account's
     * history, which the history list shows, the latest first.
     */
    @Test
    public void categoryGamesPlayedShowInHistoryLatestFirst() {
        // The returned account id is the key the backend uses for this account's history entry.
        String accountId = Screens.signIn(app);
        GameMoreListActivity puzzles = open("Puzzle");
        assertEquals(List.of("Bubble Pop", "Word Hunt"), names(puzzles));
        Map<String, Object> history = backend.store().table("gameHistory");
        // Index 1 is "Word Hunt", whose id is "g3"; it is played first so the second play has to
        // move ahead of it.
        play(puzzles, 1);
        Screens.until(() -> List.of("g3").equals(history.get(accountId)));
        play(puzzles, 0);
        // "g1" (Bubble Pop) now leads, so the most recent play sits at the front of the list.
        Screens.until(() -> List.of("g1", "g3").equals(history.get(accountId)));

        // The history list is opened by passing the localised history title as its tag, which is
        // what makes the screen show played games instead of a category.
        GameMoreListActivity played = open(app.getString(R.string.game_history));
        assertEquals(List.of("Bubble Pop", "Word Hunt"), names(played));
    }

    /** Opens the list of the tag as the games tab does, once its first page is in. */
    private GameMoreListActivity open(String tag) {
        GameMoreListActivity list = Robolectric.buildActivity(GameMoreListActivity.class,
                new Intent(app, GameMoreListActivity.class).putExtra("tag", tag)).setup().get();
        // Waits for data so that `names` and `play` never see an empty adapter.
        Screens.until(() -> !adapter(list).getData().isEmpty());
        return list;
    }

    private static BaseQuickAdapter<?, ?> adapter(GameMoreListActivity list) {
        return (BaseQuickAdapter<?, ?>) recycler(list).getAdapter();
    }

    private static RecyclerView recycler(GameMoreListActivity list) {
        return ((SwipeRecyclerView) list.findViewById(R.id.swipeRecyclerView)).getRecyclerView();
    }

    private static List<String> names(GameMoreListActivity list) {
        return adapter(list).getData().stream().map(item -> ((MultiMoreItemGameEntity) item).getName())
                .collect(Collectors.toList());
    }

    private static void play(GameMoreListActivity list, int index) {
        RecyclerView rows = recycler(list);
        // Measures and lays out the recycler by hand, so rows for data loaded after setup get view
        // holders; `findViewHolderForAdapterPosition` returns null for a row that is not laid out.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        // Adapter positions count the header views, so with one header, index 1 is position 2.
        rows.findViewHolderForAdapterPosition(adapter(list).getHeaderLayoutCount() + index)
                .itemView.findViewById(R.id.game_play).performClick();
    }
}
