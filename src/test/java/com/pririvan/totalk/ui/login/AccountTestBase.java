package com.pririvan.totalk.ui.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.facebook.login.FacebookLoginStandInActivity;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Await;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.me.AccountSettingActivity;
import com.pririvan.totalk.ui.sms.SmsCodeActivity;
import com.pririvan.totalk.util.PermissionRequest;
import com.pririvan.totalk.vo.RegisterVO;

import org.junit.Before;
import org.robolectric.Robolectric;

import standin.backend.AccountHandlers;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The account screens' tests: a person who granted the basic permissions at the launcher, the
 * backend stand-in's accounts, and waiting for the app's own requests to come back.
 */
public abstract class AccountTestBase extends AppTestBase {

    @Before
    public void grantBasicPermissions() {
        shadowOf(app).grantPermissions(PermissionRequest.BASIC_PERMISSIONS);
    }

    /** An account on the backend stand-in, as if made before: the password is kept as the app sends it. */
    protected JSONObject account(String nick, String districtCode, String mobileNo, String password) {
        JSONObject account = new JSONObject();
        String id = backend.store().nextId();
        account.put("accountId", id);
        account.put("nick", nick);
        account.put("districtCode", districtCode);
        account.put("mobileNo", mobileNo);
        account.put("pwd", password == null ? null : md5(password));
        account.put("isConfigPwd", password == null ? "N" : "Y");
        account.put("isConfigTradePwd", "N");
        account.put("oauth", new JSONObject());
        backend.store().accounts().put(id, account);
        return account;
    }

    /** The app as it is after a log-in of this account (what the log-in screens save). */
    protected void signedIn(JSONObject account) {
        RegisterVO vo = new RegisterVO();
        vo.setAccountId(account.getString("accountId"));
        vo.setNick(account.getString("nick"));
        vo.setDistrictCode(account.getString("districtCode"));
        vo.setLocalMobileNo(account.getString("mobileNo"));
        vo.setMobileNo(account.getString("mobileNo"));
        vo.setEmail(account.getString("email"));
        vo.setIsConfigPwd(account.getString("isConfigPwd"));
        vo.setIsConfigTradePwd("N");
        AppConfig.getInstance().saveRegisterInfo(vo);
    }

    /**
     * The person allows the sign-in on the Facebook page that the host screen opened for a
     * result, and the page's answer goes back to the host.
     */
    protected void facebookAllows(Activity host) {
        Intent request = Screens.started(host, FacebookLoginStandInActivity.class);
        assertEquals(FacebookLoginStandInActivity.class.getName(), request.getComponent().getClassName());
        FacebookLoginStandInActivity page = Robolectric.buildActivity(FacebookLoginStandInActivity.class, request).setup().get();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(0).performClick();
        shadowOf(host).receiveResult(request, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        idle();
    }

    /** The screen started next, as a person sees it come up (others started meanwhile, such as ads, passed over). */
    protected <T extends Activity> T next(Activity from, Class<T> screen) {
        return start(screen, Screens.started(from, screen));
    }

    /** Opens the account settings and taps one of its rows: the screen that the row starts. */
    protected <T extends Activity> T fromSettings(int row, Class<T> screen) {
        AccountSettingActivity settings = start(AccountSettingActivity.class, new Intent(app, AccountSettingActivity.class));
        settings.findViewById(row).performClick();
        return next(settings, screen);
    }

    /**
     * The code that the backend stand-in sent to the number, typed into the code screen that the
     * screen opens next, as a person types it; waits until the code screen has finished, and returns it.
     */
    protected SmsCodeActivity enterSentCode(Activity from, String number) throws InterruptedException {
        waitUntil(() -> AccountHandlers.sentCode(backend, number) != null);
        SmsCodeActivity sms = next(from, SmsCodeActivity.class);
        String code = AccountHandlers.sentCode(backend, number);
        int[] boxes = {R.id.edit_1, R.id.edit_2, R.id.edit_3, R.id.edit_4};
        for (int i = 0; i < 4; i++) {
            ((EditText) sms.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        }
        waitUntil(sms::isFinishing);
        return sms;
    }

    /** All text a view shows. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    protected static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Idles the main looper until the condition holds (the app's requests answer on other threads). */
    protected void waitUntil(BooleanSupplier condition) throws InterruptedException {
        Await.until(condition, this::idle);
    }
}
