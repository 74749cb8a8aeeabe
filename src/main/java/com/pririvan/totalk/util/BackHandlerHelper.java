package com.pririvan.totalk.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.List;

/**
 * Hands a back press down to the visible fragments that implement BackPressListener, the last
 * added first, so that a fragment may handle it (close a search, pop a page) before the host does.
 */
public class BackHandlerHelper {

    /**
     * True when one of the manager's visible fragments handled the back press.
     */
    public static boolean handleBackPressed(FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (isFragmentBackHandled(fragments.get(i))) {
                return true;
            }
        }
        // Else the manager's own back stack.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            return true;
        }
        return false;
    }

    /**
     * True when a child fragment of the given fragment handled the back press.
     */
    public static boolean handleBackPressed(Fragment fragment) {
        return handleBackPressed(fragment.getChildFragmentManager());
    }

    /**
     * True when a fragment of the activity handled the back press.
     */
    public static boolean isBackHandled(FragmentActivity activity) {
        return handleBackPressed(activity.getSupportFragmentManager());
    }

    private static boolean isFragmentBackHandled(Fragment fragment) {
        return fragment != null && fragment.isVisible() && fragment.getUserVisibleHint()
                && fragment instanceof BackPressListener
                && ((BackPressListener) fragment).onBackPressed();
    }
}
