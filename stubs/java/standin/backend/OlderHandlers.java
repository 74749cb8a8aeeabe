package standin.backend;

import com.alibaba.fastjson.JSONObject;

/**
 * The backend stand-in's routes that only the older screens call: registration and log-in by SMS
 * code (ui/RegisterStep2Fragment), the voice code it offers beside the SMS code, and binding an
 * email address with the code sent to it (ui/EmailBindFragment), and the code mailed to the bound
 * address before the wallet password is set anew (ui/SendResetPayPwdEmailActivity). They share the
 * accounts, the kept codes and the checks of the account routes (AccountHandlers). A number that
 * is already registered is refused registration with 91010, an unknown one log-in with 91007, before
 * the code is used up, so the app can offer the other way with the same code. Binding the email
 * itself is the account routes' /account/bindEmail.
 */
public final class OlderHandlers {

    static final String CODE_REGISTERED = "91010";
    static final String CODE_NOT_REGISTERED = "91007";

    private OlderHandlers() {
    }

    static void register(BackendServer s) {
        Store store = s.store();
        AccountHandlers.route(s, "/soundVerifyCode/send", r -> AccountHandlers.sendSmsCode(store, r, "voice"));
        AccountHandlers.route(s, "/account/registerV2", r -> registerBySmsCode(store, r));
        AccountHandlers.route(s, "/account/loginBySmsCodeV2", r -> loginBySmsCode(store, r));
        AccountHandlers.route(s, "/account/email/code/send", r -> sendBoundEmailCode(store, r));
        AccountHandlers.route(s, "/account/email/code/verify", r -> verifyBoundEmailCode(store, r));
    }

    private static Reply registerBySmsCode(Store store, Request r) {
        String districtCode = r.param("districtCode");
        String mobileNo = r.param("mobileNo");
        if (AccountHandlers.findMobile(store, districtCode, mobileNo) != null) {
            return Reply.fail(CODE_REGISTERED, "This number is already registered");
        }
        if (!AccountHandlers.useCode(store, "+" + districtCode + mobileNo, r.param("smsCode"))) {
            return Reply.fail("91011", "Wrong verification code");
        }
        JSONObject account = AccountHandlers.newAccount(store);
        account.put("districtCode", districtCode);
        account.put("mobileNo", mobileNo);
        return AccountHandlers.startSession(account, r, AccountHandlers.loginInfo(account));
    }

    private static Reply loginBySmsCode(Store store, Request r) {
        String districtCode = r.param("districtCode");
        String mobileNo = r.param("mobileNo");
        JSONObject account = AccountHandlers.findMobile(store, districtCode, mobileNo);
        if (account == null) {
            return Reply.fail(CODE_NOT_REGISTERED, "This number is not registered");
        }
        if (!AccountHandlers.useCode(store, "+" + districtCode + mobileNo, r.param("smsCode"))) {
            return Reply.fail("91011", "Wrong verification code");
        }
        return AccountHandlers.startSession(account, r, AccountHandlers.loginInfo(account));
    }

    private static Reply sendBoundEmailCode(Store store, Request r) {
        JSONObject account = store.account(r.accountId());
        if (account == null) {
            return Reply.fail("91001", "The account does not exist");
        }
        String email = account.getString("email");
        if (email == null) {
            return Reply.fail("91020", "Bind an email address first");
        }
        store.table(AccountHandlers.CODES).put(email.toLowerCase(), AccountHandlers.newCode(4));
        return Reply.ok(null);
    }

    private static Reply verifyBoundEmailCode(Store store, Request r) {
        JSONObject account = store.account(r.accountId());
        String email = account == null ? null : account.getString("email");
        if (email == null || !AccountHandlers.useCode(store, email.toLowerCase(), r.param("verifyCode"))) {
            return Reply.fail("91011", "Wrong verification code");
        }
        return Reply.ok(null);
    }
}
