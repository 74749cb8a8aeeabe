package com.pririvan.totalk.chat.common.repositories;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.hyphenate.chat.EMClient;
import com.pririvan.tkmob.core.TkMobProvider;
import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.ChatTestBase;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.util.PermissionRequest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * The chat tab's relogin: opened while the last IM login failed (or none was made in this
 * process), the conversation list logs in to the chat service again and shows the chats; a login
 * the service refuses leaves the tab disconnected, with new chats disabled.
 */
public class ImReloginTest extends ChatTestBase {

    @Test
    public void chatTabLogsInAgainAndListsTheChats() {
        String me = signIn();
        MainActivity main = openChatTab();

        waitFor(() -> EMClient.getInstance().isConnected() && app.getString(R.string.chat).equals(title(main)));
        assertTrue(me.equals(EMClient.getInstance().getCurrentUser()));
        assertTrue(main.findViewById(R.id.title_img1).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> texts(main.getWindow().getDecorView()).contains("How can I assist you?"));
    }

    @Test
    public void aRefusedLoginLeavesTheTabDisconnected() throws Exception {
        String me = signIn();
        EMClient.getInstance().createAccount(me, "another password");
        MainActivity main = openChatTab();

        waitFor(() -> app.getString(R.string.discounted).equals(title(main)));
        assertFalse(EMClient.getInstance().isConnected());
        assertFalse(main.findViewById(R.id.title_img1).isEnabled());
        assertTrue(main.findViewById(R.id.progressbar_home).getVisibility() == View.GONE);
    }

    /** The chat tab's title in the main screen's title bar. */
    private static String title(MainActivity main) {
        View titleLayout = (View) main.findViewById(R.id.progressbar_home).getParent();
        return ((TextView) titleLayout.findViewById(R.id.title)).getText().toString();
    }

    private MainActivity openChatTab() {
        shadowOf(app).grantPermissions(PermissionRequest.BASIC_PERMISSIONS);
        if (TkMobProvider.get() == null) {
            Robolectric.setupContentProvider(TkMobProvider.class);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation_view);
        tabs.setSelectedItemId(R.id.tab_main_call);
        tabs.setSelectedItemId(R.id.tab_main_im);
        return main;
    }
}
