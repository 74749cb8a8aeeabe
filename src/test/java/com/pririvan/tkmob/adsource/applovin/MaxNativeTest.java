/*
 * Loads the two AppLovin natives, both singletons, and checks where their views end up. The award
 * dialog's ad_layout holds the card native's view, and after a close and reload a new dialog holds
 * a different view object. ApplovinNative.install fills any FrameLayout it is given, including a
 * second one after a first.
 */
package com.pririvan.tkmob.adsource.applovin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.pririvan.totalk.R;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.view.scratch.GuaGuaAwardDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The two AppLovin MAX natives that the main screen prefetches: the scratch card's award dialog
 * shows the card native and loads a fresh one when closed; the game list's slot takes the other.
 */
public class MaxNativeTest extends AppTestBase {

    @Test
    public void awardDialogAndGameListShowTheLoadedNatives() {
        Screens.signIn(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApplovinGuaGuaCardNative card = ApplovinGuaGuaCardNative.getInstance();
        ApplovinNative game = ApplovinNative.getInstance();
        card.load();
        game.load();
        // Both loads run at once and the wait covers both, so the order in which they finish does
        // not matter.
        Screens.until(() -> card.isLoaded() && game.isLoaded());

        GuaGuaAwardDialog dialog = new GuaGuaAwardDialog(activity, "0.10");
        dialog.show();
        View shown = ((FrameLayout) dialog.findViewById(R.id.ad_layout)).getChildAt(0);
        assertNotNull(shown);
        // The dialog's close should start a fresh card load. The wait for isLoaded after the
        // dismissal gives that load time to finish before the next dialog is shown.
        dialog.findViewById(R.id.button1).performClick();
        Screens.until(() -> !dialog.isShowing());
        Screens.until(card::isLoaded);
        GuaGuaAwardDialog next = new GuaGuaAwardDialog(activity, "0.20");
        next.show();
        // Comparing by identity checks that the second dialog got the newly loaded view, not the
        // one shown before.
        assertNotSame(shown, ((FrameLayout) next.findViewById(R.id.ad_layout)).getChildAt(0));

        FrameLayout slot = new FrameLayout(activity);
        // install returns true when it has put its view into the slot.
        assertTrue(game.install(slot));
        assertTrue(slot.getChildCount() > 0);
    }

    @Test
    public void gameListNativeMovesToANewSlot() {
        Screens.signIn(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApplovinNative game = ApplovinNative.getInstance();
        game.load();
        Screens.until(game::isLoaded);

        FrameLayout first = new FrameLayout(activity);
        FrameLayout second = new FrameLayout(activity);
        assertTrue(game.install(first));
        // If the same view is reused, Android allows it only one parent, so it has to leave the
        // first slot before the second can take it.
        assertTrue(game.install(second));
        assertTrue(second.getChildCount() > 0);
    }
}
