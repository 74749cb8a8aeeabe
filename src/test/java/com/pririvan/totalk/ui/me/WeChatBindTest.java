/*
 * Makes the build a non-Play channel by writing CHANNEL into the app's meta-data. It then goes
 * from the account settings row through WeChatStandInActivity to WXEntryActivity, building each
 * started intent into an activity. The backend account JSON is checked for the returned openid
 * under oauth.weChat, and the settings rows are checked for their bound and unbound texts.
 */
package com.pririvan.totalk.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.R;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.login.AccountTestBase;
import com.pririvan.totalk.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.openapi.WeChatStandInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Binding WeChat from the account settings, in a build for a channel other than Google Play (the
 * Play build shows no WeChat): WeChat's page answers the app's wxapi.WXEntryActivity, which binds
 * the WeChat person to the signed-in account.
 */
public class WeChatBindTest extends AccountTestBase {

    @Test
    public void weChatAllowsAndTheEntryScreenBindsThePerson() throws Exception {
        // Edits the package info Robolectric holds, so reading CHANNEL from the meta-data
        // afterwards gives "totalk".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("CHANNEL", "totalk");
        JSONObject account = account("kofi", "233", "241234567", "secret11");
        signedIn(account);
        AccountSettingActivity settings = start(AccountSettingActivity.class, new Intent(app, AccountSettingActivity.class));
        View weChat = settings.findViewById(R.id.hv_wechat);
        assertEquals(View.VISIBLE, weChat.getVisibility());
        // Waits for the bind list request, so the rows show their bind state before the click.
        waitUntil(() -> backend.store().served().contains("/oauth2/bindList"));

        weChat.performClick();
        Intent pageIntent = Screens.started(settings, WeChatStandInActivity.class);
        assertEquals(WeChatStandInActivity.class.getName(), pageIntent.getComponent().getClassName());
        WeChatStandInActivity page = Robolectric.buildActivity(WeChatStandInActivity.class, pageIntent).setup().get();
        ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        WXEntryActivity entry = start(WXEntryActivity.class, Screens.started(page, WXEntryActivity.class));

        waitUntil(entry::isFinishing);
        // The openid the page returned is now stored under the account's oauth.weChat.
        assertEquals(WeChatStandInActivity.OPEN_ID, account.getJSONObject("oauth").getString("weChat"));
        waitUntil(() -> texts(weChat).contains(settings.getString(R.string.auth_bound)));
        // The Facebook row still offers to bind, so only WeChat changed.
        assertTrue(texts(settings.findViewById(R.id.hv_facebook)).contains(settings.getString(R.string.auth_bind)));
    }
}
