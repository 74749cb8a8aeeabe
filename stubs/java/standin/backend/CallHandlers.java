package standin.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the backend's call routes: call authorisation before and at dialling (peer for a
 * ToTalk user, PSTN otherwise) and call rates, answering as the app's VOs parse them
 * (PreCallAuthVO, CallAuthVO/DialInfoBean, RateVO). The call rooms' routes are WalletHandlers',
 * call forwarding is DeviceHandlers'.
 * An account whose "balance" is set to 0 or less is refused with 92002, as the server does. The
 * pre-call check names the callee's region from its dialling code (the app's CountryCodes.json).
 */
final class CallHandlers {

    static final String RATE = "0.05";
    static final String UNIT = "USD";

    /** The region a dialling code that several regions share belongs to first. */
    private static final Map<String, String> MAIN_REGIONS = Map.of("1", "US", "7", "RU", "39", "IT", "262", "RE");
    /** Regions by dialling code, from the app's own country list. */
    private static Map<String, String> sRegions;

    private CallHandlers() {
    }

    static void register(BackendServer s) {
        s.route("/account/preCallAuth", r -> preCallAuth(s, r));
        s.route("/account/callAuth", r -> callAuth(s, r));
        s.route("/account/fetchRate", r -> fetchRate(r));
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
        if (e164Callee.startsWith("+109901")) {
            // an SMS chat's check ("+109901" and the number): the SMS region, one for code 1's US and Canada
            country = region("+" + e164Callee.substring(7));
            country = "SMS_" + ("US".equals(country) ? "USCA" : country);
        }
        vo.put("countryName", country);
        vo.put("e164Callee", e164Callee);
        vo.put("feeRate", RATE);
        vo.put("balance", account != null && account.containsKey("balance") ? account.getString("balance") : "10");
        vo.put("unit", UNIT);
        vo.put("isCalleeTotalk", isTotalkUser(s, callee) ? "Y" : "N");
        return Reply.ok(vo);
    }

    /** The region of the longest dialling code the number starts with (after a "+1010" prefix), or "". */
    private static synchronized String region(String e164Callee) {
        if (sRegions == null) {
            sRegions = new HashMap<>();
            try {
                String json = new String(Files.readAllBytes(Paths.get("src/main/assets/CountryCodes.json")), StandardCharsets.UTF_8);
                for (Object each : JSON.parseArray(json)) {
                    String code = ((JSONObject) each).getString("code");
                    sRegions.putIfAbsent(code, MAIN_REGIONS.getOrDefault(code, ((JSONObject) each).getString("region")));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        String digits = e164Callee.startsWith("+1010") ? e164Callee.substring(5) : e164Callee.replace("+", "");
        for (int length = Math.min(3, digits.length()); length > 0; length--) {
            if (sRegions.containsKey(digits.substring(0, length))) {
                return sRegions.get(digits.substring(0, length));
            }
        }
        return "";
    }

    private static JSONObject dialInfo(BackendServer s, String callee, String display, String isRecord, String isAnonymous) {
        JSONObject info = new JSONObject(true);
        info.put("appCallId", s.store().nextId());
        info.put("callee", callee);
        info.put("maxCallMinute", 60);
        info.put("isRecord", "Y".equals(isRecord) ? "Y" : "N");
        info.put("data", "");
        info.put("codec", "opus");
        info.put("feeRate", RATE);
        info.put("display", display);
        info.put("isAnonymous", "Y".equals(isAnonymous) ? "Y" : "N");
        info.put("unit", UNIT);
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
            vo.put("dialPeerInfo", dialInfo(s, callee, caller, r.param("isRecord"), r.param("isAnonymous")));
        } else {
            vo.put("dialPstnInfo", dialInfo(s, callee.replace("+", ""), caller, r.param("isRecord"), r.param("isAnonymous")));
        }
        s.store().table("callAuth").put(vo.getJSONObject(vo.containsKey("dialPeerInfo") ? "dialPeerInfo" : "dialPstnInfo")
                .getString("appCallId"), vo);
        return Reply.ok(vo);
    }

    private static Reply fetchRate(Request r) {
        String iso = r.param("countryIso");
        if (iso == null || iso.isEmpty()) {
            return Reply.fail("10001", "countryIso is empty");
        }
        JSONArray rates = new JSONArray();
        JSONObject rate = new JSONObject(true);
        rate.put("rate", RATE);
        rate.put("unit", UNIT);
        rate.put("valid", "Y");
        rate.put("district", iso);
        rates.add(rate);
        return Reply.ok(rates.toJSONString());
    }
}
