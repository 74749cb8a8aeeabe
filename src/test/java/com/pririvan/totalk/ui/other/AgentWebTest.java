package com.pririvan.totalk.ui.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.LoginVM;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pririvan.tkmob.core.TkMobProvider;
import com.pririvan.totalk.chat.ChatTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.util.PermissionRequest;
import com.pririvan.totalk.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AgentWebTest extends ChatTestBase {

    /**
     * A link handed to the main screen by another app opens in the in-app browser when it is a
     * partner's page; any other host is not opened.
     */
    @Test
    public void partnerLinkFromAnotherAppOpensInAppBrowser() throws Exception {
        signInToChat();
        shadowOf(app).grantPermissions(PermissionRequest.BASIC_PERMISSIONS);
        // The provider is set up only when none is registered yet, so a second registration is
        // avoided when one already exists.
        if (TkMobProvider.get() == null) {
            Robolectric.setupContentProvider(TkMobProvider.class);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        MainActivity main = controller.get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.tab_main_im);
        LoginVM login = App.instance().getAppViewModelProvider().get(LoginVM.class);
        // Polls the chat login LiveData until it holds 1.
        Screens.until(() -> Integer.valueOf(1).equals(login.getEmLoginSate().getValue()));
        // Each call removes one queued start; emptying the queue means lastStarted and
        // Screens.started later only see starts caused by the links.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // screens the start opened (ads, permissions)
        }

        // The host "elsewhere.example" is not a partner's, so nothing should open.
        controller.newIntent(linkIntent("https://elsewhere.example/offer"));
        assertNull(lastStarted(AgentWebActivity.class));

        String page = "https://shop.partner.web.example/offer?id=7";
        controller.newIntent(linkIntent(page));
        Intent started = Screens.started(main, AgentWebActivity.class);
        AgentWebActivity browser = Robolectric.buildActivity(AgentWebActivity.class, started).setup().get();
        WebView web = browser.findViewById(R.id.web_view);
        // The browser loads the url unchanged, query "?id=7" included.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
    }

    private Intent linkIntent(String url) {
        return new Intent(app, MainActivity.class)
                .setData(Uri.parse("totalk://open").buildUpon().appendQueryParameter("url", url).build());
    }
}
