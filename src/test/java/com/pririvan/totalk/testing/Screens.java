package com.pririvan.totalk.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.util.PermissionRequest;
import com.pririvan.totalk.vo.RegisterVO;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the content part's screen tests share: an account signed in as the app stores one after
 * registering, the basic permissions granted, and waiting on the main looper for the answers of the
 * stand-in servers.
 */
public final class Screens {

    private Screens() {
    }

    /** Stores an account as a finished registration does, grants the basic permissions; returns its id. */
    public static String signIn(Application app) {
        String accountId = "acc" + System.nanoTime();
        RegisterVO vo = new RegisterVO();
        vo.setAccountId(accountId);
        vo.setDistrictCode("1");
        vo.setLocalMobileNo("2025550143");
        vo.setMobileNo("12025550143");
        vo.setNick("Tester");
        AppConfig.getInstance().saveRegisterInfo(vo);
        shadowOf(app).grantPermissions(PermissionRequest.BASIC_PERMISSIONS);
        return accountId;
    }

    /** The first fragment of the type under the manager, its fragments' own managers searched too. */
    public static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            T child = fragment(fragment.getChildFragmentManager(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * The next activity of the type that the app starts (the latest such start not yet taken),
     * others it starts (ads) passed over; fails naming the screen and those passed over when none
     * comes within 15 s.
     */
    public static Intent started(ContextWrapper from, Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        List<String> passed = new ArrayList<>();
        try {
            until(() -> {
                for (Intent next; found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                    if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                        found[0] = next;
                    } else {
                        passed.add(next.getComponent() != null ? next.getComponent().getClassName() : next.toString());
                    }
                }
                return found[0] != null;
            });
        } catch (AssertionError e) {
            throw new AssertionError("no start of " + type.getName() + " within 15 s; passed over " + passed, e);
        }
        return found[0];
    }

    /** Runs the main looper until the condition holds (the stand-ins answer on other threads). */
    public static void until(BooleanSupplier condition) {
        Await.until(condition);
    }
}
