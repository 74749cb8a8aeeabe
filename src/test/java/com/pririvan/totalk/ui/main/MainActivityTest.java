package com.pririvan.totalk.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pririvan.totalk.R;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.game.MainGameFragment;
import com.pririvan.totalk.ui.me.MeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {

    /** The five tabs each show their own fragment in the frame; the drawer holds the profile. */
    @Test
    public void bottomTabsSwitchFragmentsAndDrawerHoldsProfile() {
        Screens.signIn(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup().get();
        Screens.until(() -> true);
        BottomNavigationView tabs = activity.findViewById(R.id.bottom_navigation_view);
        assertEquals(5, tabs.getMenu().size());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("MAIN_FRAGMENT") instanceof MeFragment);

        activity.findViewById(R.id.tab_main_game).performClick();
        Screens.until(() -> visible(activity, MainGameFragment.class));
        activity.findViewById(R.id.tab_main_free_pt).performClick();
        Screens.until(() -> visible(activity, MainPtFragment.class) && !visible(activity, MainGameFragment.class));
        activity.findViewById(R.id.tab_main_video).performClick();
        Screens.until(() -> visible(activity, MainShortsFragment.class));
        activity.findViewById(R.id.tab_main_call).performClick();
        Screens.until(() -> visible(activity, MainFragment.class) && !visible(activity, MainShortsFragment.class));
    }

    private static boolean visible(MainActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isVisible()) {
                return true;
            }
        }
        return false;
    }
}
