/*
 * Exercises the chat-service account through the app's IMRepository and LoginVM, reading the
 * outcome from EMClient and the view model's live data. One test opens the translucent relogin
 * screen, waits for the connection, then logs out through the repository and waits for the
 * disconnect state. Another points the "common_config" domain at a path the backend answers with
 * 404, so the first loginEm ends disconnected. It then restores the domain and logs in again. The
 * last test logs the chat client in as a second registered user, then has loginHyphenate log in
 * the signed-in user.
 */
package com.pririvan.totalk.chat.common.repositories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import callback.ImCallBack;

import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;
import com.pririvan.totalk.App;
import com.pririvan.totalk.chat.ChatTestBase;
import com.pririvan.totalk.chat.LoginVM;
import com.pririvan.totalk.ui.login.TranslucentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The IM account: the app account registers and logs into the chat service (again after a config
 * request that failed), a login refused as "already logged in" logs out and in again, and logging
 * out ends the session.
 */
public class ImAccountTest extends ChatTestBase {

    @Test
    public void reloginScreenRegistersLogsInAndLogoutEndsTheSession() {
        String user = signIn();
        Robolectric.buildActivity(TranslucentActivity.class, new Intent(app, TranslucentActivity.class)).setup();
        waitFor(() -> EMClient.getInstance().isConnected());
        assertEquals(user, EMClient.getInstance().getCurrentUser());
        LoginVM loginVM = App.instance().getAppViewModelProvider().get(LoginVM.class);
        // Waits for the login flow to clear the first-login flag on the shared view model before
        // the logout below.
        waitFor(() -> Boolean.FALSE.equals(loginVM.getSIsFirstLogin().getValue()));

        // A LiveData does no work without an active observer, so the empty observer keeps it
        // active.
        new IMRepository().logout(true).observeForever(resource -> { });
        // The logout's result is read from the app-wide LoginVM, whose login state it sets to
        // IM_DISCONNECT.
        waitFor(() -> Integer.valueOf(LoginVM.IM_DISCONNECT).equals(loginVM.getEmLoginSate().getValue()));
        assertTrue(!EMClient.getInstance().isConnected());
    }

    @Test
    public void aLoginWhoseConfigRequestFailsCanBeMadeAgain() {
        String user = signIn();
        LoginVM loginVM = App.instance().getAppViewModelProvider().get(LoginVM.class);
        // the backend answers 404
        app.getSharedPreferences("common_config", Context.MODE_PRIVATE).edit()
                .putString("app_domain", backend.url() + "/down").commit();
        // This first attempt must settle in IM_DISCONNECT, so that a second loginEm on the same
        // view model can then be tested.
        loginVM.loginEm(user);
        waitFor(() -> Integer.valueOf(LoginVM.IM_DISCONNECT).equals(loginVM.getEmLoginSate().getValue()));

        app.getSharedPreferences("common_config", Context.MODE_PRIVATE).edit()
                .putString("app_domain", backend.url()).commit();
        // The same view model and user are used again, now with a reachable domain.
        loginVM.loginEm(user);
        waitFor(() -> EMClient.getInstance().isConnected());
        assertEquals(user, EMClient.getInstance().getCurrentUser());
    }

    @Test
    public void aLoginRefusedAsAlreadyLoggedInLogsOutAndInAgain() {
        String user = signIn();
        IMRepository repository = new IMRepository();
        // Both registrations run only while observed, so the wait below checks the chat service
        // itself rather than their results.
        repository.register(user, "IM_PASSWORD_PLACEHOLDER").observeForever(resource -> { });
        repository.register("earlier", "IM_PASSWORD_PLACEHOLDER").observeForever(resource -> { });
        // Polls by trying to create the second account: USER_ALREADY_EXIST means it is registered,
        // and a successful create returns false so the next poll sees it exists.
        waitFor(() -> {
            try {
                EMClient.getInstance().createAccount("earlier", "IM_PASSWORD_PLACEHOLDER");
                return false;
            } catch (HyphenateException e) {
                return e.getErrorCode() == EMError.USER_ALREADY_EXIST;
            }
        });
        // Both outcomes are ignored; what matters is that the chat client now holds a session for
        // another user.
        EMClient.getInstance().login("earlier", "IM_PASSWORD_PLACEHOLDER", new ImCallBack() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code, String error) {
            }
        });

        // Made while another user's session is held, so this login has to log out and in again;
        // the wait checks the current user.
        repository.loginHyphenate(user, "IM_PASSWORD_PLACEHOLDER");
        waitFor(() -> user.equals(EMClient.getInstance().getCurrentUser()));
    }
}
