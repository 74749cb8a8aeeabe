package standin.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cn.hutool.crypto.SecureUtil;

import java.util.Map;

/**
 * Stands in for the backend's chat routes: each account's chat id ("chart" id, unique, with its
 * encoded profile ext) kept in the table "chart", the look-ups of an account by chat id (exact or
 * by part of it) and by its number with the district code, and the caller number of an account.
 * The number service's SMS from a chat (/app_to_sms.php): sent from a second number the signing
 * account holds, once per paid call auth (appcallid); the sent SMS are kept in the table "sms".
 */
final class ChatHandlers {

    static final String CHART = "chart";
    static final String SMS = "sms";

    private ChatHandlers() {
    }

    static void register(BackendServer s) {
        Store store = s.store();
        s.route("/account/chart/getByAccountId", r -> Reply.ok(chartOf(store, r.accountId())));
        s.route("/account/chart/updateOrInsert", r -> updateOrInsert(store, r));
        s.route("/account/chart/getAccountIdByChartId", r -> {
            JSONObject chart = byChartId(store, r.param("chartId"));
            return Reply.ok(chart == null ? "" : chart.getString("id"));
        });
        s.route("/account/chart/searchByChartId", r -> search(store, r));
        s.route("/account/fetchByGlobalMobile", r -> byGlobalMobile(store, r.param("globalMobile")));
        s.route("/account/fetchCallerMobileNo", r -> {
            JSONObject account = store.account(r.param("callerAccountId"));
            String mobile = account == null ? null : account.getString("mobileNo");
            return mobile == null || mobile.isEmpty() ? Reply.fail("91007", "The account has no number") : Reply.ok(mobile);
        });
        s.route("/app_to_sms.php", r -> sendSms(store, r));
    }

    private static synchronized Reply sendSms(Store store, Request r) {
        String from = r.param("From");
        String sender = null;
        for (Map.Entry<String, Object> held : store.table(AccountHandlers.NUMBERS).entrySet()) {
            for (Object number : (JSONArray) held.getValue()) {
                if (((JSONObject) number).getString("servicenum").equals(from)
                        && SecureUtil.md5(held.getKey() + from).equals(r.param("sign"))) {
                    sender = held.getKey();
                }
            }
        }
        if (sender == null) {
            return Reply.fail("10002", "The number is not yours");
        }
        String callId = r.param("appcallid");
        JSONObject auth = callId == null ? null : (JSONObject) store.table("callAuth").get(callId);
        JSONObject dial = auth == null ? null : auth.getJSONObject("dialPstnInfo");
        if (dial == null || !sender.equals(dial.getString("display"))) {
            return Reply.fail("10003", "The SMS is not paid");
        }
        for (Object sent : store.table(SMS).values()) {
            if (callId.equals(((JSONObject) sent).getString("appcallid"))) {
                return Reply.fail("10004", "The SMS was sent already");
            }
        }
        JSONObject sms = new JSONObject(true);
        sms.put("sid", store.nextId());
        sms.put("accountId", sender);
        sms.put("appcallid", callId);
        sms.put("from", from);
        sms.put("to", r.param("To"));
        sms.put("body", r.param("Body"));
        store.table(SMS).put(sms.getString("sid"), sms);
        JSONObject answer = new JSONObject();
        answer.put("sid", sms.getString("sid"));
        return Reply.ok(answer);
    }

    private static Map<String, Object> charts(Store store) {
        return store.table(CHART);
    }

    private static JSONObject chartOf(Store store, String accountId) {
        JSONObject chart = (JSONObject) charts(store).get(String.valueOf(accountId));
        if (chart == null) {
            chart = new JSONObject(true);
            chart.put("id", accountId);
        }
        return chart;
    }

    private static JSONObject byChartId(Store store, String chartId) {
        for (Object value : charts(store).values()) {
            JSONObject chart = (JSONObject) value;
            if (chartId != null && chartId.equalsIgnoreCase(chart.getString("chartId"))) {
                return chart;
            }
        }
        return null;
    }

    private static synchronized Reply updateOrInsert(Store store, Request r) {
        String chartId = r.param("chartId");
        if (chartId == null || chartId.isEmpty()) {
            return Reply.fail("10001", "chartId is empty");
        }
        JSONObject holder = byChartId(store, chartId);
        if (holder != null && !holder.getString("id").equals(r.accountId())) {
            return Reply.fail("91010", "The chat id is taken");
        }
        JSONObject chart = chartOf(store, r.accountId());
        chart.put("chartId", chartId);
        if (r.param("ext") != null) {
            chart.put("extJson", r.param("ext"));
        }
        charts(store).put(r.accountId(), chart);
        return Reply.ok(chart);
    }

    private static Reply search(Store store, Request r) {
        String part = r.param("chartId") == null ? "" : r.param("chartId").toLowerCase();
        int pageNum = Integer.parseInt(r.param("pageNum") == null ? "1" : r.param("pageNum"));
        int pageSize = Integer.parseInt(r.param("pageSize") == null ? "20" : r.param("pageSize"));
        JSONArray found = new JSONArray();
        for (Object value : charts(store).values()) {
            JSONObject chart = (JSONObject) value;
            String chartId = chart.getString("chartId");
            if (chartId != null && chartId.toLowerCase().contains(part)) {
                found.add(chart);
            }
        }
        int from = Math.min(found.size(), (pageNum - 1) * pageSize);
        return Reply.ok(new JSONArray(found.subList(from, Math.min(found.size(), from + pageSize))));
    }

    private static Reply byGlobalMobile(Store store, String globalMobile) {
        for (JSONObject account : store.accounts().values()) {
            String district = account.getString("districtCode");
            String mobile = account.getString("mobileNo");
            if (mobile != null && globalMobile != null && globalMobile.equals((district == null ? "" : district) + mobile)) {
                return Reply.ok(account.getString("accountId"));
            }
        }
        return Reply.fail("91007", "No account has this number");
    }
}
