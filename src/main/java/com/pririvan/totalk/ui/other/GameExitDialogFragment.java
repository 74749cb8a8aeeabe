/*
 * Builds the exit dialog from the category that MainGameFragment.getWebExitData returns, taking
 * the first games of its list. A picked game is opened and reported through ApiHelper, after which
 * the host activity finishes; the quit button only finishes it, and cancel only closes the dialog.
 */
package com.pririvan.totalk.ui.other;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.pririvan.totalk.R;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.ui.game.MainGameFragment;
import com.pririvan.totalk.vo.GameBannerVO;
import com.pririvan.totalk.vo.GameCategoriesVO;

import java.util.ArrayList;
import java.util.List;

/**
 * Asked when Back leaves a game: offers up to four games of a category from
 * MainGameFragment.getWebExitData() to play instead, or quits the game.
 */
public class GameExitDialogFragment extends DialogFragment {

    private static final String TAG = "GameExitDialogFragment";
    /**
     * The list is cut to at most this many entries: a category of 10 games shows the first 4, one
     * of 2 shows both.
     */
    private static final int MAX_GAMES = 4;

    public static void show(FragmentManager fragmentManager) {
        new GameExitDialogFragment().show(fragmentManager, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = requireActivity();
        List<GameBannerVO> games = new ArrayList<>();
        GameCategoriesVO category = MainGameFragment.getWebExitData();
        // With no category or no list, the dialog shows just its title and buttons.
        if (category != null && category.getList() != null) {
            games.addAll(category.getList().subList(0, Math.min(MAX_GAMES, category.getList().size())));
        }
        CharSequence[] names = new CharSequence[games.size()];
        for (int i = 0; i < names.length; i++) {
            // names[i] matches games.get(i), so the index a tap reports picks the same game.
            names[i] = games.get(i).getName();
        }
        // Picking a game opens it and leaves the current one.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.quit_the_game)
                .setItems(names, (dialog, which) -> {
                    GameBannerVO game = games.get(which);
                    // The game list is captured by this listener, so the tapped index is looked up
                    // in the same list that built the names.
                    ApiHelper.openWebAndReport(activity, game.getGameUrl(), game.getUid(), game.showAd());
                    activity.finish();
                })
                .setPositiveButton(R.string.quit, (dialog, which) -> activity.finish())
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
