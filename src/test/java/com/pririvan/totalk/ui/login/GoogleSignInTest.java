/*
 * Drives the login screen's Google button and answers the sign-in page itself: Robolectric's
 * receiveResult hands the login screen a result Intent built here, holding the account and status
 * under the keys the sign-in library reads. Accounts are put on the test backend with account()
 * from AccountTestBase, and each outcome is read from toasts, AppConfig and the screens the login
 * screen starts. waitUntil follows each answer that needs a backend reply, because idle() only
 * runs the main looper for 100 ms while those replies come back on other threads.
 */
package com.pririvan.totalk.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Status;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;

/**
 * Signing in with Google from the login screen. Google's sign-in page is Play services', which a
 * test device does not have: its answer is handed back to the login screen as the page hands it
 * back (the account and the status in the result Intent that the sign-in library reads).
 */
public class GoogleSignInTest extends AccountTestBase {

    @Test
    public void cancelledSignInIsToldThenABoundGooglePersonLogsIn() throws Exception {
        JSONObject account = account("gina", "1", "2025550177", "secret7");
        // The token bound here is the same idToken passed to signedIn for the second attempt, so
        // the backend can match the Google person to this account.
        account.getJSONObject("oauth").put("google", "google-id-token-gina");
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        // The Google button may not be in the layout right after start, so the test waits for it
        // before clicking.
        waitUntil(() -> login.findViewById(R.id.google_login_img) != null);

        login.findViewById(R.id.google_login_img).performClick();
        Intent page = Screens.started(login, SignInHubActivity.class);
        // A cancel answer carries only a status under "googleSignInStatus" and no account, and it
        // comes back with RESULT_CANCELED.
        Intent cancelled = new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        shadowOf(login).receiveResult(page, Activity.RESULT_CANCELED, cancelled);
        idle();
        // The cancel is reported with the "bind failed" toast, the login screen stays open, and no
        // account id is saved.
        assertEquals("bind failed", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(AppConfig.getInstance().getAccountId());

        login.findViewById(R.id.google_login_img).performClick();
        // Screens.started is read again so that the second answer goes to the second request for
        // the sign-in page.
        page = Screens.started(login, SignInHubActivity.class);
        shadowOf(login).receiveResult(page, Activity.RESULT_OK, signedIn("gina@example.org", "google-id-token-gina"));
        // Waits for the screen to finish, because the log-in by token is answered on another
        // thread.
        waitUntil(login::isFinishing);

        assertEquals(account.getString("accountId"), AppConfig.getInstance().getAccountId());
        assertEquals("gina", AppConfig.getInstance().getNickName());
        // A bound Google person goes straight to the main screen with this account's id and nick
        // saved.
        assertEquals(MainActivity.class.getName(), Screens.started(login, MainActivity.class).getComponent().getClassName());
    }

    @Test
    public void aNewGooglePersonOutsideChinaConfirmsTheNumberAndGetsANewAccount() throws Exception {
        // No account on the backend has this token, so the login screen asks for a number to bind.
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        waitUntil(() -> login.findViewById(R.id.google_login_img) != null);
        login.findViewById(R.id.google_login_img).performClick();
        Intent page = Screens.started(login, SignInHubActivity.class);
        shadowOf(login).receiveResult(page, Activity.RESULT_OK, signedIn("max@example.org", "google-id-token-max"));

        // Not yet joined: a number to bind (US here), typed once and then once more to confirm.
        waitUntil(() -> Screens.fragment(login.getSupportFragmentManager(), OAuthFragment.class) != null
                && login.findViewById(R.id.edit_mobile_number) != null);
        ((EditText) login.findViewById(R.id.edit_mobile_number)).setText("2025550170");
        // The first OK moves on to OAuth2Fragment, where the number is typed a second time.
        login.findViewById(R.id.btn_ok).performClick();
        waitUntil(() -> Screens.fragment(login.getSupportFragmentManager(), OAuth2Fragment.class) != null);
        idle();
        // Fields are looked up in OAuth2Fragment's own view, so that the field and button used are
        // the confirm step's rather than another view in the activity with the same id.
        View again = Screens.fragment(login.getSupportFragmentManager(), OAuth2Fragment.class).getView();
        ((EditText) again.findViewById(R.id.edit_mobile_number)).setText("2025550171");
        again.findViewById(R.id.btn_ok).performClick();
        idle();
        // 2025550171 does not match 2025550170, so the confirm step shows input_error.
        assertEquals(login.getString(R.string.input_error), ShadowToast.getTextOfLatestToast());

        ((EditText) again.findViewById(R.id.edit_mobile_number)).setText("2025550170");
        again.findViewById(R.id.btn_ok).performClick();
        waitUntil(login::isFinishing);

        // The new account is found on the backend by the id the app saved.
        JSONObject account = backend.store().accounts().get(AppConfig.getInstance().getAccountId());
        assertEquals("2025550170", account.getString("mobileNo"));
        assertEquals("google-id-token-max", account.getJSONObject("oauth").getString("google"));
        Intent next = Screens.started(login, PwdInitActivity.class);
        assertTrue("a new account sets its first password next", next.getBooleanExtra("isNewUser", false));
    }

    /** The sign-in page's answer once the person picked their Google account. */
    private static Intent signedIn(String email, String idToken) {
        // The account's id is "1000" followed by the token's length, so "google-id-token-max" (19
        // characters) gives "100019"; the expiry is one hour ahead in epoch seconds.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1000" + idToken.length(), idToken, email, "Gina", "Gina",
                null, null, System.currentTimeMillis() / 1000 + 3600, "google-person", new HashSet<>());
        // The success status goes with the account, which is how the sign-in library reads the
        // answer as a completed sign-in.
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }
}
