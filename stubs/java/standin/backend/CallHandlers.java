package standin.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * Stand-in for the backend's call routes: call authorisation before and at dialling (peer for a
 * ToTalk user, PSTN otherwise), call rates, call rooms and call forwarding, answering as the app's
 * VOs parse them (PreCallAuthVO, CallAuthVO/DialInfoBean, RateVO, RoomVO, PhoneNumberVO).
 * An account whose "balance" is set to 0 or less is refused with 92002, as the server does.
 */
final class CallHandlers {

    static final String RATE = "0.05";
    static final String UNIT = "USD";

    private CallHandlers() {
    }

    static void register(BackendServer s) {
        s.route("/account/preCallAuth", r -> preCallAuth(s, r));
        s.route("/account/callAuth", r -> callAuth(s, r));
        s.route("/account/fetchRate", r -> fetchRate(r));
        s.route("/room/fetchRoomId", r -> fetchRoomId(s, r));
        s.route("/room/fetchPhoneNumbers", r -> fetchPhoneNumbers(s, r));
        s.route("/account/callForward/execute", r -> callForwardExecute(s, r));
        s.route("/account/callForward/queryStatus", r -> callForwardStatus(s, r));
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
        vo.put("countryName", "");
        vo.put("e164Callee", callee.startsWith("+") || isTotalkUser(s, callee) ? callee : "+" + callee);
        vo.put("feeRate", RATE);
        vo.put("balance", account != null && account.containsKey("balance") ? account.getString("balance") : "10");
        vo.put("unit", UNIT);
        vo.put("isCalleeTotalk", isTotalkUser(s, callee) ? "Y" : "N");
        return Reply.ok(vo);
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

    private static Reply fetchRoomId(BackendServer s, Request r) {
        Map<String, Object> rooms = s.store().table("rooms");
        String accountId = r.accountId() == null ? "" : r.accountId();
        Object room = rooms.get(accountId);
        if (room == null) {
            room = String.valueOf(1000 + rooms.size());
            rooms.put(accountId, room);
        }
        JSONObject vo = new JSONObject(true);
        vo.put("roomId", room);
        vo.put("expireSeconds", 24 * 3600L);
        return Reply.ok(vo);
    }

    private static Reply fetchPhoneNumbers(BackendServer s, Request r) {
        JSONArray numbers = new JSONArray();
        JSONObject number = new JSONObject(true);
        number.put("phoneNumber", "+10651065");
        number.put("countryIso", "US");
        numbers.add(number);
        return Reply.ok(numbers.toJSONString());
    }

    /** command and condition from the device screen; status "0" means forwarding is on. */
    private static Reply callForwardExecute(BackendServer s, Request r) {
        String condition = r.param("condition");
        if (condition == null || condition.isEmpty()) {
            return Reply.fail("10001", "condition is empty");
        }
        Map<String, Object> forwards = s.store().table("callForward");
        String key = r.accountId() + "/" + condition;
        JSONObject vo = (JSONObject) forwards.get(key);
        if (vo == null) {
            vo = new JSONObject(true);
            vo.put("condition", condition);
            vo.put("status", "1");
            vo.put("phoneNum", "");
        }
        String phoneNum = r.param("phoneNum");
        if (phoneNum != null && !phoneNum.isEmpty()) {
            vo.put("status", "0");
            vo.put("phoneNum", phoneNum);
        } else if (!"2".equals(r.param("command"))) {
            vo.put("status", "1");
            vo.put("phoneNum", "");
        }
        vo.put("command", r.param("command"));
        forwards.put(key, vo);
        return Reply.ok(vo.toJSONString());
    }

    private static Reply callForwardStatus(BackendServer s, Request r) {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Object> e : s.store().table("callForward").entrySet()) {
            if (e.getKey().startsWith(r.accountId() + "/")) {
                list.add(e.getValue());
            }
        }
        return Reply.ok(list.toJSONString());
    }
}
