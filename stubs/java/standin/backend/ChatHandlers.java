package standin.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * Stands in for the backend's chat routes: each account's chat id ("chart" id, unique, with its
 * encoded profile ext) kept in the table "chart", the look-ups of an account by chat id (exact or
 * by part of it) and by its number with the district code, and the caller number of an account.
 */
final class ChatHandlers {

    static final String CHART = "chart";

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
