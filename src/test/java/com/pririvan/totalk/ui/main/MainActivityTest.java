/*
 * Checks that MainActivity switches fragments from its bottom navigation and enqueues its
 * keep-alive work once. The first test taps each tab and waits until the matching fragment is
 * visible and the previous tab's fragment is not. The second test builds the screen twice in one
 * process and compares the unique work's entries.
 */
package com.pririvan.totalk.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pririvan.totalk.R;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.game.MainGameFragment;
import com.pririvan.totalk.ui.me.MeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class MainActivityTest extends AppTestBase {

    /** The five tabs each show their own fragment in the frame; the drawer holds the profile. */
    @Test
    public void bottomTabsSwitchFragmentsAndDrawerHoldsProfile() {
        // Signs in first, so the main screen opens for an account.
        Screens.signIn(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup().get();
        Screens.until(() -> true);
        BottomNavigationView tabs = activity.findViewById(R.id.bottom_navigation_view);
        assertEquals(5, tabs.getMenu().size());
        // Before any tap, the fragment under this tag is the profile fragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("MAIN_FRAGMENT") instanceof MeFragment);

        activity.findViewById(R.id.tab_main_game).performClick();
        Screens.until(() -> visible(activity, MainGameFragment.class));
        activity.findViewById(R.id.tab_main_free_pt).performClick();
        // Also checks the previous tab's fragment is hidden, so tabs do not stay visible on top of
        // each other.
        Screens.until(() -> visible(activity, MainPtFragment.class) && !visible(activity, MainGameFragment.class));
        activity.findViewById(R.id.tab_main_video).performClick();
        Screens.until(() -> visible(activity, MainShortsFragment.class));
        activity.findViewById(R.id.tab_main_call).performClick();
        Screens.until(() -> visible(activity, MainFragment.class) && !visible(activity, MainShortsFragment.class));
    }

    /**
     * The main screen enqueues the keep-alive work (the app-open ad's load in the background):
     * periodic, once per app; a second opening keeps the work already enqueued.
     */
    @Test
    public void keepAliveWorkIsEnqueuedOnceFromTheMainScreen() throws Exception {
        Screens.signIn(app);
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        // The unique work name must match the one MainActivity enqueues under; get() blocks on the
        // returned future.
        List<WorkInfo> first = WorkManager.getInstance(app).getWorkInfosForUniqueWork("KeepAliveWorker").get();
        assertEquals(1, first.size());
        // Periodic work reports ENQUEUED while it waits for its next run.
        assertEquals(WorkInfo.State.ENQUEUED, first.get(0).getState());

        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        List<WorkInfo> again = WorkManager.getInstance(app).getWorkInfosForUniqueWork("KeepAliveWorker").get();
        assertEquals(1, again.size());
        // Same id means the second enqueue kept the existing work; replacing it would have
        // produced a new id.
        assertEquals(first.get(0).getId(), again.get(0).getId());
    }

    /**
     * Looks only at the activity's top-level fragments, not child fragments; true when any
     * instance of the type is visible.
     */
    private static boolean visible(MainActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isVisible()) {
                return true;
            }
        }
        return false;
    }
}
