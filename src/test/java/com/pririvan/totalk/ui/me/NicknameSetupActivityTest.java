/*
 * Checks nickname setup against the backend account record. The first test sets the nickname from
 * the settings entry, then checks that the backend record, the stored password hash and AppConfig
 * all agree. The second walks the three refusals in order (empty, too short, already taken) and
 * reads the toast after each click.
 */
package com.pririvan.totalk.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.ui.login.AccountTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The nickname, set once from the account settings. */
public class NicknameSetupActivityTest extends AccountTestBase {

    @Test
    public void nicknameIsSetOnceFromTheSettingsAndThePasswordStays() throws Exception {
        JSONObject account = account(null, "33", "612345678", "secret7");
        signedIn(account);
        NicknameSetupActivity setup = fromSettings(R.id.hv_nick_name, NicknameSetupActivity.class);

        ((EditText) setup.findViewById(R.id.edit_nickname)).setText("gaspard");
        setup.findViewById(R.id.btn_ok).performClick();
        waitUntil(setup::isFinishing);

        assertEquals("gaspard", account.getString("nick"));
        // The password is still stored as the md5 of the original, untouched by saving the
        // nickname.
        assertEquals(md5("secret7"), account.getString("pwd"));
        assertEquals("gaspard", AppConfig.getInstance().getNickName());
    }

    @Test
    public void shortOrTakenNicknamesAreRefused() throws Exception {
        // A second account that already holds the nickname tried last.
        account("hanna_taken", "49", "15112345678", "secret8");
        signedIn(account(null, "49", "15112345679", "secret9"));
        NicknameSetupActivity setup = start(NicknameSetupActivity.class, new Intent(app, NicknameSetupActivity.class));
        EditText nickname = setup.findViewById(R.id.edit_nickname);

        // An empty field is refused first.
        setup.findViewById(R.id.btn_ok).performClick();
        idle();
        assertEquals(setup.getString(R.string.nickname_empty), ShadowToast.getTextOfLatestToast());

        // "abc" (three characters) gets the length tip.
        nickname.setText("abc");
        setup.findViewById(R.id.btn_ok).performClick();
        idle();
        assertEquals(setup.getString(R.string.nickname_length_tip), ShadowToast.getTextOfLatestToast());

        nickname.setText("hanna_taken");
        setup.findViewById(R.id.btn_ok).performClick();
        // The taken check needs the backend's answer, so the test waits for its toast; the screen
        // then stays open and no nickname is saved.
        waitUntil(() -> "This nickname is taken".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(setup.isFinishing());
        assertTrue(AppConfig.getInstance().getNickName() == null || AppConfig.getInstance().getNickName().isEmpty());
    }
}
