/*
 * Checks where LauncherActivity leads once answerAndWait has accepted its notice and permissions:
 * with no stored account it goes to LoginActivity, and with one saved through AppConfig it goes to
 * MainActivity.
 */
package com.pririvan.totalk.start;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.ui.login.LoginActivity;
import com.pririvan.totalk.ui.main.LauncherActivity;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.vo.RegisterVO;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start job: the launcher, after its notice and the permissions, leads to login or to the main screen. */
public class StartJobTest extends AppTestBase {

    @Test
    public void firstRunReachesLogin() throws Exception {
        // The intent compared is the first started activity other than a permission request; a
        // null one fails with an exception.
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void storedAccountReachesMain() throws Exception {
        RegisterVO account = new RegisterVO();
        account.setAccountId("10001");
        account.setNick("amy");
        // Saved before the launcher is built, so the launcher finds the account when it decides.
        AppConfig.getInstance().saveRegisterInfo(account);
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    private Intent launch() throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, LauncherActivity.class);
        // setup brings the launcher to the resumed state before the wait begins.
        return Start.answerAndWait(app, Robolectric.buildActivity(LauncherActivity.class, intent).setup().get());
    }
}
