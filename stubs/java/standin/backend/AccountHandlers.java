package standin.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.Map;

/**
 * The backend stand-in's account routes: log-in by nick, mobile number or email code, passwords,
 * nickname, email and mobile changes, SMS, voice and email codes, the captcha image, Google,
 * Facebook and WeChat sign-in and binding (/oauth2/*), the update check, the app config, /ping,
 * and the number service's list of an account's second numbers (/tkidapi.php, addNumber).
 * Accounts live in Store.accounts(); the codes the server "sends" are kept in the "account_codes"
 * table (see sentCode), where the start and the tests read them as a person reads the SMS or mail.
 * A signed request from a device other than the one that last logged the account in is refused
 * with 92001 (the session moved); an app whose "ver" header is below the "min_version" setting of
 * the "account_config" table is refused with 95019 (update required).
 */
public final class AccountHandlers {

    static final String CODES = "account_codes";
    static final String CONFIG = "account_config";
    static final String NUMBERS = "account_numbers";
    static final String CODE_NEEDS_MOBILE = "91029";
    static final String CODE_NEW_USER = "91030";

    private static final SecureRandom random = new SecureRandom();

    private AccountHandlers() {
    }

    static void register(BackendServer s) {
        Store store = s.store();
        route(s, "/account/loginByNickV2", r -> login(store, r, find(store, "nick", r.param("nick"))));
        route(s, "/account/loginByMobileNoV2", r -> login(store, r, findMobile(store, r.param("districtCode"), r.param("mobileNo"))));
        route(s, "/login/sendEmailCode", r -> sendEmailCode(store, r));
        route(s, "/account/sendEmailCode", r -> sendEmailCode(store, r));
        route(s, "/account/loginByEmailCodeV2", r -> loginByEmailCode(store, r));
        route(s, "/account/resetPwd", r -> setPassword(store, r));
        route(s, "/account/modifyPwd", r -> modifyPassword(store, r));
        route(s, "/account/setNick", r -> setNick(store, r));
        route(s, "/account/modifyEmail", r -> modifyEmail(store, r));
        route(s, "/account/bindEmail", r -> bindEmail(store, r));
        route(s, "/smsCode/send/v3", r -> sendSmsCode(store, r, "91027"));
        route(s, "/account/smsCode/send/v3", r -> sendSmsCode(store, r, "91028"));
        route(s, "/account/smsCode/verify/v2", r -> verifyAccountCode(store, r));
        route(s, "/account/modifyMobileNo", r -> modifyMobile(store, r));
        route(s, "/fetchImageCode", r -> imageCode(store, r));
        route(s, "/checkUpdate", r -> checkUpdate(store));
        route(s, "/getConfigInfo", r -> Reply.ok(configInfo()));
        route(s, "/ping", r -> Reply.ok(null));
        s.route("/tkidapi.php", r -> numbers(store, r));
        route(s, "/oauth2/bindList", r -> bindList(store, r));
        for (String provider : new String[]{"weChat", "google", "facebook"}) {
            route(s, "/oauth2/" + provider + "/login", r -> oauthLogin(store, r, provider));
            route(s, "/oauth2/" + provider + "/bind", r -> oauthBind(store, r, provider, false));
            route(s, "/oauth2/" + provider + "/bindByVerifyCode", r -> oauthBind(store, r, provider, true));
            route(s, "/oauth2/" + provider + "/onlineBind", r -> onlineBind(store, r, provider));
            route(s, "/oauth2/" + provider + "/unbind", r -> unbind(store, r, provider));
        }
    }

    /** The last code sent to a mobile number ("+" district code and number) or an email address. */
    public static String sentCode(BackendServer s, String numberOrEmail) {
        return (String) s.store().table(CODES).get(numberOrEmail);
    }

    /** The code the captcha image shows to the device with this id. */
    public static String imageCodeFor(BackendServer s, String deviceId) {
        return (String) s.store().table(CODES).get("image:" + deviceId);
    }

    /** Puts the update check and forced-update rules in force; null clears a setting. */
    public static void setVersions(BackendServer s, Integer latestVerCode, String latestVerName, String minVersion) {
        Map<String, Object> config = s.store().table(CONFIG);
        put(config, "latest_ver_code", latestVerCode);
        put(config, "latest_ver_name", latestVerName);
        put(config, "min_version", minVersion);
    }

    /** Gives the account a second number from the number service, held until the expiry (seconds). */
    public static void addNumber(BackendServer s, String accountId, String number, long expireSeconds) {
        JSONObject held = new JSONObject();
        held.put("servicenum", number);
        held.put("expire", String.valueOf(expireSeconds));
        ((JSONArray) s.store().table(NUMBERS).computeIfAbsent(accountId, id -> new JSONArray())).add(held);
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    static void route(BackendServer s, String path, BackendServer.Handler handler) {
        Store store = s.store();
        s.route(path, r -> {
            String minVersion = (String) store.table(CONFIG).get("min_version");
            if (minVersion != null && compareVersions(r.header("ver"), minVersion) < 0) {
                return Reply.fail("95019", "Please update to version " + minVersion + " or later");
            }
            JSONObject account = store.account(r.accountId());
            String sessionDevice = account == null ? null : account.getString("sessionDeviceId");
            if (r.param("au") != null && sessionDevice != null && !sessionDevice.equals(r.header("deviceId"))) {
                return Reply.fail("92001", "Your account has signed in on another device");
            }
            return handler.handle(r);
        });
    }

    static int compareVersions(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0;
            int q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int number(String part) {
        try {
            return Integer.parseInt(part.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- accounts

    private static JSONObject find(Store store, String field, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (JSONObject account : store.accounts().values()) {
            if (value.equalsIgnoreCase(account.getString(field))) {
                return account;
            }
        }
        return null;
    }

    static JSONObject findMobile(Store store, String districtCode, String mobileNo) {
        for (JSONObject account : store.accounts().values()) {
            if (mobileNo != null && mobileNo.equals(account.getString("mobileNo"))
                    && String.valueOf(districtCode).equals(account.getString("districtCode"))) {
                return account;
            }
        }
        return null;
    }

    static JSONObject newAccount(Store store) {
        JSONObject account = new JSONObject();
        String id = store.nextId();
        account.put("accountId", id);
        account.put("isConfigPwd", "N");
        account.put("isConfigTradePwd", "N");
        account.put("oauth", new JSONObject());
        store.accounts().put(id, account);
        return account;
    }

    /** The fields of RegisterVO and OAuthLoginVO that the app saves after a log-in. */
    static JSONObject loginInfo(JSONObject account) {
        JSONObject info = new JSONObject();
        for (String key : new String[]{"accountId", "nick", "mobileNo", "districtCode", "email", "isConfigPwd", "isConfigTradePwd"}) {
            info.put(key, account.getString(key));
        }
        info.put("localMobileNo", account.getString("mobileNo"));
        info.put("oauthBindList", bindNames(account));
        return info;
    }

    private static String bindNames(JSONObject account) {
        return String.join(",", account.getJSONObject("oauth").keySet());
    }

    static Reply startSession(JSONObject account, Request r, JSONObject info) {
        account.put("sessionDeviceId", r.header("deviceId"));
        return Reply.ok(info);
    }

    private static Reply login(Store store, Request r, JSONObject account) {
        if (account == null) {
            return Reply.fail("91001", "The account does not exist");
        }
        String pwd = account.getString("pwd");
        if (pwd == null || !pwd.equalsIgnoreCase(r.param("pwd"))) {
            return Reply.fail("91002", "Wrong password");
        }
        return startSession(account, r, loginInfo(account));
    }

    private static JSONObject signedAccount(Store store, Request r) {
        return store.account(r.accountId());
    }

    private static Reply setPassword(Store store, Request r) {
        JSONObject account = signedAccount(store, r);
        if (account == null) {
            return Reply.fail("91001", "The account does not exist");
        }
        account.put("pwd", r.param("pwd"));
        account.put("isConfigPwd", "Y");
        return Reply.ok(null);
    }

    private static Reply modifyPassword(Store store, Request r) {
        JSONObject account = signedAccount(store, r);
        if (account == null) {
            return Reply.fail("91001", "The account does not exist");
        }
        if (!String.valueOf(account.getString("pwd")).equalsIgnoreCase(r.param("oldPwd"))) {
            return Reply.fail("91002", "Wrong password");
        }
        account.put("pwd", r.param("pwd"));
        return Reply.ok(null);
    }

    private static Reply setNick(Store store, Request r) {
        JSONObject account = signedAccount(store, r);
        if (account == null) {
            return Reply.fail("91001", "The account does not exist");
        }
        JSONObject other = find(store, "nick", r.param("nick"));
        if (other != null && other != account) {
            return Reply.fail("91005", "This nickname is taken");
        }
        account.put("nick", r.param("nick"));
        // An account that has a password sends an empty one: it stays as it is.
        if (r.param("pwd") != null && !r.param("pwd").isEmpty()) {
            account.put("pwd", r.param("pwd"));
            account.put("isConfigPwd", "Y");
        }
        return Reply.ok(null);
    }

    // ---- codes

    static String newCode(int digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    /** Takes a kept code once: it is used up when it matches. */
    static boolean useCode(Store store, String key, String code) {
        Map<String, Object> codes = store.table(CODES);
        Object kept = codes.get(key);
        if (kept == null || code == null || !kept.equals(code)) {
            return false;
        }
        codes.remove(key);
        return true;
    }

    static Reply sendSmsCode(Store store, Request r, String channel) {
        String mobileNo = r.param("mobileNo");
        if (mobileNo == null || mobileNo.isEmpty()) {
            return Reply.fail("91010", "Enter a mobile number");
        }
        store.table(CODES).put("+" + r.param("districtCode") + mobileNo, newCode(4));
        JSONObject result = new JSONObject();
        result.put("channel", channel);
        return Reply.ok(result);
    }

    private static Reply verifyAccountCode(Store store, Request r) {
        JSONObject account = signedAccount(store, r);
        if (account == null) {
            return Reply.fail("91001", "The account does not exist");
        }
        String number = "+" + account.getString("districtCode") + account.getString("mobileNo");
        if (!useCode(store, number, r.param("verifyCode"))) {
            return Reply.fail("91011", "Wrong verification code");
        }
        return Reply.ok(null);
    }

    private static Reply modifyMobile(Store store, Request r) {
        JSONObject account = signedAccount(store, r);
        if (account == null) {
            return Reply.fail("91001", "The account does not exist");
        }
        String districtCode = r.param("districtCode");
        String mobileNo = r.param("mobileNo");
        if (!useCode(store, "+" + districtCode + mobileNo, r.param("smsCode"))) {
            return Reply.fail("91011", "Wrong verification code");
        }
        JSONObject other = findMobile(store, districtCode, mobileNo);
        if (other != null && other != account) {
            return Reply.fail("91012", "This number is bound to another account");
        }
        account.put("districtCode", districtCode);
        account.put("mobileNo", mobileNo);
        return Reply.ok(loginInfo(account));
    }

    private static Reply imageCode(Store store, Request r) {
        String code = newCode(4);
        store.table(CODES).put("image:" + r.param("deviceId"), code);
        // Reply carries text only, so no picture goes out and the app shows its own placeholder; the
        // code is read through imageCodeFor, as a person reads the picture.
        return Reply.raw("image/png", "");
    }

    private static Reply sendEmailCode(Store store, Request r) {
        String email = r.param("email");
        if (email == null || !email.contains("@")) {
            return Reply.fail("91020", "Enter a valid email address");
        }
        if (!useCode(store, "image:" + r.header("deviceId"), r.param("imageCode"))) {
            return Reply.fail("91021", "The code in the picture does not match");
        }
        store.table(CODES).put(email.toLowerCase(), newCode(6));
        return Reply.ok(null);
    }

    private static Reply loginByEmailCode(Store store, Request r) {
        String email = r.param("email");
        if (email == null || !useCode(store, email.toLowerCase(), r.param("emailCode"))) {
            return Reply.fail("91011", "Wrong verification code");
        }
        JSONObject account = find(store, "email", email);
        if (account == null) {
            account = newAccount(store);
            account.put("email", email);
        }
        return startSession(account, r, loginInfo(account));
    }

    private static Reply modifyEmail(Store store, Request r) {
        JSONObject account = signedAccount(store, r);
        if (account == null) {
            return Reply.fail("91001", "The account does not exist");
        }
        if (!String.valueOf(r.param("oldEmail")).equalsIgnoreCase(account.getString("email"))) {
            return Reply.fail("91023", "The current email is not the one bound to this account");
        }
        String newEmail = r.param("newEmail");
        if (newEmail == null || !useCode(store, newEmail.toLowerCase(), r.param("verifyCode"))) {
            return Reply.fail("91011", "Wrong verification code");
        }
        account.put("email", newEmail);
        JSONObject result = new JSONObject();
        result.put("email", newEmail);
        return Reply.ok(result);
    }

    private static Reply bindEmail(Store store, Request r) {
        JSONObject account = signedAccount(store, r);
        if (account == null) {
            return Reply.fail("91001", "The account does not exist");
        }
        String email = r.param("email");
        if (email == null || !useCode(store, email.toLowerCase(), r.param("verifyCode"))) {
            return Reply.fail("91011", "Wrong verification code");
        }
        JSONObject other = find(store, "email", email);
        if (other != null && other != account) {
            return Reply.fail("91022", "This email is bound to another account");
        }
        account.put("email", email);
        JSONObject result = new JSONObject();
        result.put("email", email);
        return Reply.ok(result);
    }

    // ---- sign-in with Google, Facebook and WeChat

    /**
     * Who the provider says the person is: WeChat's code is exchanged for the open id it carries
     * ("code-<openid>-<nonce>"), Facebook names its user id, and Google's token stands for its
     * person.
     */
    private static String identity(Request r, String provider) {
        switch (provider) {
            case "weChat": {
                String weChatId = r.param("weChatId");
                if (weChatId != null) {
                    return weChatId;
                }
                String code = r.param("code");
                if (code == null || !code.startsWith("code-") || code.lastIndexOf('-') <= 5) {
                    return null;
                }
                return code.substring(5, code.lastIndexOf('-'));
            }
            case "facebook":
                return r.param("facebookId");
            default:
                return r.param("accessToken");
        }
    }

    private static JSONObject findBound(Store store, String provider, String identity) {
        for (JSONObject account : store.accounts().values()) {
            if (identity != null && identity.equals(account.getJSONObject("oauth").getString(provider))) {
                return account;
            }
        }
        return null;
    }

    private static Reply oauthLogin(Store store, Request r, String provider) {
        String identity = identity(r, provider);
        if (identity == null) {
            return Reply.fail("91025", "Sign-in was not accepted");
        }
        JSONObject account = findBound(store, provider, identity);
        if (account == null) {
            // Not yet joined to an account: the app asks for a mobile number to bind.
            JSONObject result = new JSONObject();
            result.put("resultCode", CODE_NEEDS_MOBILE);
            result.put("resultMsg", "Bind a mobile number");
            result.put("accessToken", r.param("accessToken") != null ? r.param("accessToken") : r.param("code"));
            result.put("openid", identity);
            return Reply.ok(result);
        }
        return startSession(account, r, loginInfo(account));
    }

    private static Reply oauthBind(Store store, Request r, String provider, boolean withCode) {
        String identity = identity(r, provider);
        if (identity == null) {
            return Reply.fail("91025", "Sign-in was not accepted");
        }
        String district = r.param("district");
        String mobileNo = r.param("mobileNo");
        if (withCode && !useCode(store, "+" + district + mobileNo, r.param("code"))) {
            return Reply.fail("91011", "Wrong verification code");
        }
        JSONObject account = findMobile(store, district, mobileNo);
        boolean isNew = account == null;
        if (isNew) {
            account = newAccount(store);
            account.put("districtCode", district);
            account.put("mobileNo", mobileNo);
        } else if (account.getJSONObject("oauth").containsKey(provider)
                && !identity.equals(account.getJSONObject("oauth").getString(provider))) {
            return Reply.fail("91032", "This number is bound to another " + provider + " account");
        }
        account.getJSONObject("oauth").put(provider, identity);
        JSONObject info = loginInfo(account);
        if (isNew) {
            info.put("resultCode", CODE_NEW_USER);
        }
        return startSession(account, r, info);
    }

    private static Reply onlineBind(Store store, Request r, String provider) {
        JSONObject account = signedAccount(store, r);
        if (account == null) {
            return Reply.fail("91001", "The account does not exist");
        }
        String identity = identity(r, provider);
        if (identity == null) {
            return Reply.fail("91025", "Sign-in was not accepted");
        }
        JSONObject other = findBound(store, provider, identity);
        if (other != null && other != account) {
            return Reply.fail("91033", "This " + provider + " account is bound to another account");
        }
        account.getJSONObject("oauth").put(provider, identity);
        return Reply.ok(loginInfo(account));
    }

    private static Reply unbind(Store store, Request r, String provider) {
        JSONObject account = signedAccount(store, r);
        if (account == null) {
            return Reply.fail("91001", "The account does not exist");
        }
        account.getJSONObject("oauth").remove(provider);
        return Reply.ok(loginInfo(account));
    }

    private static Reply bindList(Store store, Request r) {
        JSONObject account = signedAccount(store, r);
        if (account == null) {
            return Reply.fail("91001", "The account does not exist");
        }
        return Reply.ok(bindNames(account));
    }

    // ---- app

    private static Reply checkUpdate(Store store) {
        Map<String, Object> config = store.table(CONFIG);
        JSONObject result = new JSONObject();
        result.put("verCode", config.getOrDefault("latest_ver_code", 1));
        result.put("verName", config.getOrDefault("latest_ver_name", "1.0"));
        result.put("descri", "");
        result.put("updateUrl", "https://play.google.com/store/apps/details?id=com.pririvan.totalk");
        return Reply.ok(result);
    }

    /** The number service (its own host, the number_domain setting): the numbers an account ("tkid") holds. */
    private static Reply numbers(Store store, Request r) {
        JSONObject answer = new JSONObject();
        if ("search".equals(r.param("type"))) {
            answer.put("data", store.table(NUMBERS).getOrDefault(r.param("tkid"), new JSONArray()));
        }
        return Reply.raw("application/json", answer.toJSONString());
    }

    private static JSONObject configInfo() {
        JSONObject result = new JSONObject();
        result.put("callPushExpireMillis", 30000);
        result.put("p2pTimeoutMillis", 10000);
        result.put("nonceExpireSeconds", 300);
        result.put("dctFrozenHours", "24");
        // "0": every region may be topped up (the top-up route serves any district)
        result.put("topupDistrictCodes", "0");
        result.put("walletTradeDesc", "");
        return result;
    }
}
