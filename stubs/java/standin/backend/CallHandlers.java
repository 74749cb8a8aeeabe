package standin.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import standin.callsdk.CallSdkServer;

/**
 * Stand-in for the backend's call routes: call authorisation before and at dialling (peer for a
 * ToTalk user, PSTN otherwise) and call rates, answering as the app's VOs parse them
 * (PreCallAuthVO, CallAuthVO/DialInfoBean, RateVO). The call rooms' routes are WalletHandlers',
 * call forwarding is DeviceHandlers'.
 * An account whose "balance" is set to 0 or less is refused with 92002, as the server does. The
 * pre-call check names the callee's region from its dialling code (the app's CountryCodes.json).
 * Rates come from the table rates.json beside this file: each region's number prefixes (district)
 * with their rate, unit and whether they are served; a call is charged at the served entry with
 * the longest prefix of the callee's number (none: "0"; a ToTalk user is called free).
 */
final class CallHandlers {

    /** The unit of the balance the pre-call check shows. */
    static final String UNIT = "USD";

    /** Regions by dialling code, from the app's own country list (a shared code's main region stands first). */
    private static Map<String, String> sRegions;
    /** The rate table: region to its entries (RateVO). */
    private static JSONObject sRates;

    private CallHandlers() {
    }

    static void register(BackendServer s) {
        s.route("/account/preCallAuth", r -> preCallAuth(s, r));
        s.route("/account/callAuth", r -> callAuth(s, r));
        s.route("/account/fetchRate", r -> fetchRate(r));
    }

    private static synchronized JSONObject rates() {
        if (sRates == null) {
            sRates = JSON.parseObject(read("stubs/java/standin/backend/rates.json"));
        }
        return sRates;
    }

    /** The served rate entry whose district is the longest prefix of the number, or null. */
    private static JSONObject rate(String e164Callee) {
        String digits = digits(e164Callee);
        JSONObject found = null;
        for (Object entries : rates().values()) {
            for (Object each : (JSONArray) entries) {
                String district = ((JSONObject) each).getString("district");
                if (digits.startsWith(district) && (found == null || district.length() > found.getString("district").length())) {
                    found = (JSONObject) each;
                }
            }
        }
        return found != null && "Y".equals(found.getString("valid")) ? found : null;
    }

    /** The number's digits after its "+" and a "+1010" prefix. */
    private static String digits(String e164Callee) {
        return e164Callee.startsWith("+1010") ? e164Callee.substring(5) : e164Callee.replace("+", "");
    }

    private static String read(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A ToTalk user is called by user id: "TK..." or an account the store holds. */
    private static boolean isTotalkUser(BackendServer s, String callee) {
        return callee != null && (callee.toUpperCase().startsWith("TK") || s.store().account(callee) != null);
    }

    private static Reply refuse(BackendServer s, Request r) {
        JSONObject account = s.store().account(r.accountId());
        if (account != null && account.containsKey("balance") && account.getDoubleValue("balance") <= 0) {
            return Reply.fail("92002", "Insufficient balance");
        }
        return null;
    }

    private static Reply preCallAuth(BackendServer s, Request r) {
        Reply refused = refuse(s, r);
        if (refused != null) {
            return refused;
        }
        String callee = r.param("mobileNo");
        if (callee == null || callee.isEmpty()) {
            return Reply.fail("10001", "mobileNo is empty");
        }
        JSONObject account = s.store().account(r.accountId());
        JSONObject vo = new JSONObject(true);
        String e164Callee = callee.startsWith("+") || isTotalkUser(s, callee) ? callee : "+" + callee;
        String country = isTotalkUser(s, callee) ? "" : region(e164Callee);
        String number = e164Callee;
        if (e164Callee.startsWith("+109901")) {
            // an SMS chat's check ("+109901" and the number): the SMS region, one for code 1's US and Canada
            number = "+" + e164Callee.substring(7);
            country = region(number);
            country = "SMS_" + ("US".equals(country) ? "USCA" : country);
        }
        JSONObject rate = isTotalkUser(s, callee) ? null : rate(number);
        vo.put("countryName", country);
        vo.put("e164Callee", e164Callee);
        vo.put("feeRate", rate == null ? "0" : rate.getString("rate"));
        vo.put("balance", account != null && account.containsKey("balance") ? account.getString("balance") : "10");
        vo.put("unit", UNIT);
        vo.put("isCalleeTotalk", isTotalkUser(s, callee) ? "Y" : "N");
        return Reply.ok(vo);
    }

    /** The region of the longest dialling code the number starts with (after a "+1010" prefix), or "". */
    private static synchronized String region(String e164Callee) {
        if (sRegions == null) {
            sRegions = new HashMap<>();
            for (Object each : JSON.parseArray(read("src/main/assets/CountryCodes.json"))) {
                String code = ((JSONObject) each).getString("code");
                sRegions.putIfAbsent(code, ((JSONObject) each).getString("region"));
            }
        }
        String digits = digits(e164Callee);
        for (int length = Math.min(3, digits.length()); length > 0; length--) {
            if (sRegions.containsKey(digits.substring(0, length))) {
                return sRegions.get(digits.substring(0, length));
            }
        }
        return "";
    }

    /** A call's dial info; a recorded call's record id (data) is its appCallId. */
    private static JSONObject dialInfo(BackendServer s, String callee, String display, String isRecord, String isAnonymous,
                                       JSONObject rate) {
        JSONObject info = new JSONObject(true);
        info.put("appCallId", s.store().nextId());
        info.put("callee", callee);
        info.put("maxCallMinute", 60);
        info.put("isRecord", "Y".equals(isRecord) ? "Y" : "N");
        info.put("data", "Y".equals(isRecord) ? info.getString("appCallId") : "");
        info.put("codec", "opus");
        info.put("feeRate", rate == null ? "0" : rate.getString("rate"));
        info.put("display", display);
        info.put("isAnonymous", "Y".equals(isAnonymous) ? "Y" : "N");
        info.put("unit", rate == null ? UNIT : rate.getString("unit"));
        info.put("deviceId", "");
        return info;
    }

    private static Reply callAuth(BackendServer s, Request r) {
        Reply refused = refuse(s, r);
        if (refused != null) {
            return refused;
        }
        String callee = r.param("mobileNo");
        if (callee == null || callee.isEmpty()) {
            return Reply.fail("10001", "mobileNo is empty");
        }
        JSONObject vo = new JSONObject(true);
        String caller = r.accountId() == null ? "" : r.accountId();
        if (isTotalkUser(s, callee)) {
            vo.put("dialPeerInfo", dialInfo(s, callee, caller, r.param("isRecord"), r.param("isAnonymous"), null));
        } else {
            vo.put("dialPstnInfo", dialInfo(s, callee.replace("+", ""), caller, r.param("isRecord"), r.param("isAnonymous"),
                    rate(callee)));
        }
        s.store().table("callAuth").put(vo.getJSONObject(vo.containsKey("dialPeerInfo") ? "dialPeerInfo" : "dialPstnInfo")
                .getString("appCallId"), vo);
        return Reply.ok(vo);
    }

    /** The region's entries of the rate table (none for a region it lacks). */
    private static Reply fetchRate(Request r) {
        String iso = r.param("countryIso");
        if (iso == null || iso.isEmpty()) {
            return Reply.fail("10001", "countryIso is empty");
        }
        JSONArray rates = rates().getJSONArray(iso);
        return Reply.ok((rates == null ? new JSONArray() : rates).toJSONString());
    }

    /** When the call placed under this id connected and ended, as the call SDK's server stand-in
     *  (in this process) saw it; null while it runs or when it never connected. */
    static long[] callTimes(String appCallId) {
        long[] times = CallSdkServer.start().callTimes(appCallId);
        return times != null && times[0] > 0 && times[1] >= times[0] ? times : null;
    }

    /** The minutes begun between a call's connect and end (callTimes). */
    static BigDecimal minutes(long[] times) {
        return BigDecimal.valueOf((times[1] - times[0] + 59_999) / 60_000);
    }

    /** The dial info (peer or PSTN) of the call the backend authorised under this id, or null. */
    static JSONObject authorised(Store store, String appCallId) {
        JSONObject auth = appCallId == null ? null : (JSONObject) store.table("callAuth").get(appCallId);
        return auth == null ? null : auth.containsKey("dialPeerInfo") ? auth.getJSONObject("dialPeerInfo")
                : auth.getJSONObject("dialPstnInfo");
    }
}
