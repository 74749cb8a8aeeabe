package standin.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import standin.content.ContentServer;

/**
 * Stands in for the backend's task, spread, call cash-back, scratch-card, game and activity routes
 * (cfg/ApiUrls): daily tasks and their claims, spread and cash-back activities, scratch cards with
 * their unlocks, prizes and bonuses (a reported bonus goes to the wallet once), the games hub with
 * each account's play history, kept in memory in the Store's tables; a game's page is the content
 * stand-in's. A call's cash-back is its cost (the rate of its call auth, the minutes the call SDK's
 * server saw it connected) times the back percent of the step its helpers reached, paid in PT.
 * Answers in the shapes the app's own parsing code reads (TaskVO, TaskClaimVO,
 * SpreadDetailVO, CallCashBackVO, UserActivitiesVO, ScratchListVO, ScratchDetailVO, CountRewardVO,
 * GameVO, GameBannerVO lists).
 */
final class ContentHandlers {

    /** Points given for a claimed task and for a watched reward ad. */
    private static final String TASK_PRIZE = "10";
    private static final String PT = "PT";

    /** Scratch-card products: id, award, unit. */
    private static final String[][] SCRATCH_PRODUCTS = {{"card_1", "1", "DCT"}, {"card_5", "5", "DCT"}, {"card_20", "20", "DCT"}};
    private static final String UNLOCK_PRICE = "0.1";
    private static final int SCRATCH_SHARE_THRESHOLD = 5;

    /** Games: uid, name, type, category. */
    private static final String[][] GAMES = {{"g1", "Bubble Pop", "H5", "Puzzle"}, {"g2", "Road Racer", "H5", "Racing"},
            {"g3", "Word Hunt", "H5", "Puzzle"}, {"g4", "Tower Defence", "APP", "Strategy"}};

    private static final long DAY_MS = 24 * 3600 * 1000L;

    /** The game card's goal (play seconds, claimable at each multiple) and the daily-scratch card's (cards a day). */
    private static final long GAME_GOAL_SECONDS = 600;
    private static final int SCRATCH_GOAL = 3;

    /** The games tab places a banner row after this many categories. */
    private static final int CATEGORIES_PER_BANNER = 2;

    /** What marks a shared activity text and encloses its activity id. */
    private static final String KEY_WORD = "Totalk";
    private static final String SEPARATOR = "#";

    private ContentHandlers() {
    }

    static void register(BackendServer s) {
        Store store = s.store();
        Random random = new Random();

        // tasks: one claimable reward each time the reward-ad count reaches a multiple of 3, the play
        // time a multiple of GAME_GOAL_SECONDS, or the cards scratched today SCRATCH_GOAL
        s.route("/task/userTasks", r -> Reply.ok(userTasks(store, r.accountId())));
        s.route("/task/reportRewardAd", r -> {
            JSONObject state = taskState(store, r.accountId());
            int watched = state.getIntValue("rewardAdTimes") + 1;
            state.put("rewardAdTimes", watched);
            if (watched % 3 == 0) {
                state.getJSONArray("claimable").add("reward_" + watched);
            }
            return Reply.ok(null);
        });
        s.route("/task/claim", r -> {
            JSONObject state = taskState(store, r.accountId());
            if (!state.getJSONArray("claimable").remove(r.param("taskId"))) {
                return Reply.fail("3001", "task is not waiting for receive");
            }
            state.put("totalRewardPT", state.getIntValue("totalRewardPT") + Integer.parseInt(TASK_PRIZE));
            JSONObject jo = new JSONObject(true);
            jo.put("prize", TASK_PRIZE);
            jo.put("unit", PT);
            return Reply.ok(jo);
        });

        // activities
        s.route("/activity/userActivities", r -> Reply.ok(userActivities(store, r.accountId())));
        // a shared activity text carries its id between two separators after the keyword
        s.route("/activity/getTextInfo", r -> {
            JSONObject jo = new JSONObject(true);
            jo.put("separation", SEPARATOR);
            jo.put("keyWord", KEY_WORD);
            return Reply.ok(jo);
        });
        s.route("/activity/preAssist", r -> {
            JSONObject activity = activity(store, r.param("activityId"));
            if (activity == null) {
                return Reply.fail("3002", "no such activity");
            }
            JSONObject owner = store.account(activity.getString("accountId"));
            JSONObject jo = new JSONObject(true);
            jo.put("canAssist", r.accountId() != null && !r.accountId().equals(activity.getString("accountId"))
                    && !activity.getJSONArray("helpers").contains(r.accountId()) ? "Y" : "N");
            long vipUntil = (Long) store.table("vip").getOrDefault(String.valueOf(r.accountId()), 0L);
            jo.put("isVip", vipUntil > System.currentTimeMillis() ? "Y" : "N");
            jo.put("isNew", "N");
            jo.put("phoneNum", owner == null ? "" : owner.getString("mobileNo"));
            return Reply.ok(jo);
        });
        s.route("/activity/assist", r -> {
            JSONObject spread = (JSONObject) store.table("spread").get(String.valueOf(r.param("activityId")));
            JSONObject cashBack = (JSONObject) store.table("cashBack").get(String.valueOf(r.param("activityId")));
            JSONObject activity = spread != null ? spread : cashBack;
            if (activity == null) {
                return Reply.fail("3002", "no such activity");
            }
            if (activity.getJSONArray("helpers").contains(r.accountId())) {
                return Reply.fail("3006", "already helped");
            }
            activity.getJSONArray("helpers").add(r.accountId());
            if (spread != null) {
                addAssist(spread, r.accountId());
            } else {
                cashBack.put("currentAssist", cashBack.getIntValue("currentAssist") + 1);
            }
            return Reply.ok(null);
        });

        // the rules pages the activities link to
        s.route("/assistRules.html", r -> Reply.raw("text/html; charset=utf-8", "<!DOCTYPE html><html><head>"
                + "<meta charset=\"utf-8\"><title>Spread</title></head><body><h1>Spread</h1><p>Each friend who helps"
                + " adds 20 PT; at 100 PT before the deadline you can withdraw them to your wallet.</p></body></html>"));
        s.route("/assistRefundRules.html", r -> Reply.raw("text/html; charset=utf-8", "<!DOCTYPE html><html><head>"
                + "<meta charset=\"utf-8\"><title>Call cash-back</title></head><body><h1>Call cash-back</h1><p>With 1,"
                + " 3 and 5 friends helping, 10%, 30% and 50% of the call's cost comes back; from 3 helpers you can"
                + " claim it.</p></body></html>"));

        // spread
        s.route("/activity/spread/create", r -> Reply.ok(timed(createSpread(store, r.accountId()))));
        s.route("/activity/spread/getById", r -> {
            Object spread = store.table("spread").get(String.valueOf(r.param("activityId")));
            return spread == null ? Reply.fail("3002", "no such activity") : Reply.ok(timed((JSONObject) spread));
        });
        s.route("/activity/spread/basePoint", r -> {
            JSONObject spread = (JSONObject) store.table("spread").get(String.valueOf(r.param("activityId")));
            if (spread == null) {
                return Reply.fail("3002", "no such activity");
            }
            spread.put("canBasePoint", false);
            return Reply.ok(timed(spread));
        });
        s.route("/activity/spread/receive", r -> {
            JSONObject spread = (JSONObject) store.table("spread").get(String.valueOf(r.param("activityId")));
            if (spread == null || !"WAIT_FOR_RECEIVE".equals(spread.getString("status"))) {
                return Reply.fail("3003", "nothing to receive");
            }
            spread.put("status", "COMPLETE");
            return Reply.ok(timed(spread));
        });

        // call cash-back
        s.route("/activity/callCashBack/create", r -> Reply.ok(timed(createCashBack(store, r.accountId(), r.param("callId")))));
        s.route("/activity/callCashBack/getActive", r -> {
            Object cashBack = store.table("cashBackByAccount").get(String.valueOf(r.accountId()));
            return Reply.ok(timed((JSONObject) cashBack));
        });
        s.route("/activity/callCashBack/getById", r -> {
            Object cashBack = store.table("cashBack").get(String.valueOf(r.param("activityId")));
            return cashBack == null ? Reply.fail("3002", "no such activity") : Reply.ok(timed((JSONObject) cashBack));
        });
        s.route("/activity/callCashBack/receive", r -> {
            JSONObject cashBack = (JSONObject) store.table("cashBack").get(String.valueOf(r.param("activityId")));
            // the app offers the claim from three helpers on
            if (cashBack == null || cashBack.getIntValue("currentAssist") < 3
                    || "COMPLETE".equals(cashBack.getString("status"))) {
                return Reply.fail("3003", "nothing to receive");
            }
            cashBack.put("status", "COMPLETE");
            JSONObject wallet = WalletHandlers.wallet(store, r.accountId());
            wallet.put("point", wallet.getBigDecimal("point").add(cashBack(cashBack)));
            return Reply.ok(timed(cashBack));
        });

        // scratch cards
        s.route("/game/scratchCard/productList", r -> Reply.ok(productList(store, r.accountId())));
        s.route("/game/scratchCard/unlockByAD", r -> unlock(store, r.accountId(), r.param("productId")));
        s.route("/account/wallet/unlockScratchCard", r -> {
            // paid out of the wallet's DCT, at the price the product list names
            String productId = JSONObject.parseObject(String.valueOf(r.param("payload"))).getString("productId");
            JSONObject wallet = WalletHandlers.wallet(store, r.accountId());
            BigDecimal price = new BigDecimal(UNLOCK_PRICE);
            if (!lockedProducts(store, r.accountId()).contains(productId)) {
                return Reply.fail("3005", "card is not locked");
            }
            if (wallet.getBigDecimal("dct").compareTo(price) < 0) {
                return Reply.fail("2003", "insufficient balance");
            }
            wallet.put("dct", wallet.getBigDecimal("dct").subtract(price));
            return unlock(store, r.accountId(), productId);
        });
        s.route("/game/scratchCard/getCard", r -> {
            if (lockedProducts(store, r.accountId()).contains(r.param("productId"))) {
                return Reply.fail("97031", "card is locked");
            }
            return Reply.ok(drawCard(store, random, productAward(r.param("productId")), r.accountId()));
        });
        s.route("/game/scratchCard/dial/getCard", r -> Reply.ok(drawCard(store, random, SCRATCH_PRODUCTS[0], r.accountId())));
        s.route("/game/scratchCard/scratched", r -> {
            JSONObject card = (JSONObject) store.table("scratchCard").get(String.valueOf(r.param("cardId")));
            if (card == null) {
                return Reply.fail("3002", "no such card");
            }
            if (!card.getBooleanValue("scratched")) {
                card.put("scratched", true);
                scratchTimes(store).merge(String.valueOf(r.accountId()), 1, (a, b) -> (Integer) a + (Integer) b);
                if (store.table("scratchedToday").merge(r.accountId() + "/" + today(), 1,
                        (a, b) -> (Integer) a + (Integer) b).equals(SCRATCH_GOAL)) {
                    taskState(store, r.accountId()).getJSONArray("claimable").add("scratch_" + today());
                }
                lockedProducts(store, r.accountId()).add(card.getString("productId"));
            }
            return Reply.ok(null);
        });
        // the bonus of a card the account drew goes to its wallet once
        s.route("/game/scratchCard/receiveBonusPrize", r -> {
            JSONObject bonus = (JSONObject) store.table("scratchBonus").get(String.valueOf(r.param("bonusId")));
            if (bonus == null || !bonus.getString("accountId").equals(r.accountId())) {
                return Reply.fail("3002", "no such bonus");
            }
            if (store.table("scratchBonusReceived").putIfAbsent(bonus.getString("id"), r.accountId()) != null) {
                return Reply.fail("3007", "bonus already received");
            }
            JSONObject wallet = WalletHandlers.wallet(store, r.accountId());
            wallet.put("dct", wallet.getBigDecimal("dct").add(bonus.getBigDecimal("award")));
            return Reply.ok(null);
        });
        s.route("/game/scratchCard/recentGrandPrize", r -> {
            JSONObject jo = new JSONObject(true);
            jo.put("award", SCRATCH_PRODUCTS[2][1]);
            jo.put("unit", SCRATCH_PRODUCTS[2][2]);
            jo.put("phoneNum", "+1202***0143");
            return Reply.ok(jo);
        });
        s.route("/game/scratchCard/statistic", r -> Reply.ok(statistic(store, r.accountId())));
        s.route("/activity/scratchCard/getConfig", r -> {
            JSONObject jo = new JSONObject(true);
            jo.put("threshold", SCRATCH_SHARE_THRESHOLD);
            return Reply.ok(jo);
        });
        s.route("/activity/scratchCard/createIfNotExist", r -> {
            Map<String, Object> shares = store.table("scratchShare");
            Object id = shares.computeIfAbsent(String.valueOf(r.accountId()), k -> store.nextId());
            JSONObject jo = new JSONObject(true);
            jo.put("id", id);
            // the text the account shares, its id between separators after the keyword
            jo.put("text", "Scratch cards with me on " + KEY_WORD + " " + SEPARATOR + id + SEPARATOR);
            return Reply.ok(jo);
        });

        // games
        s.route("/game/thirdParty/index", r -> Reply.ok(gameIndex()));
        s.route("/game/thirdParty/getByCategory", r -> {
            JSONArray list = new JSONArray();
            for (String[] g : GAMES) {
                if (g[3].equals(r.param("tag")) || r.param("tag") == null) {
                    list.add(game(g));
                }
            }
            return Reply.ok(page(list, r));
        });
        s.route("/game/thirdParty/search", r -> {
            String key = String.valueOf(r.param("keyword")).toLowerCase();
            JSONArray list = new JSONArray();
            for (String[] g : GAMES) {
                if (g[1].toLowerCase().contains(key)) {
                    list.add(game(g));
                }
            }
            return Reply.ok(list);
        });
        s.route("/game/thirdParty/hotLabels", r -> {
            JSONArray labels = new JSONArray();
            for (String[] g : GAMES) {
                labels.add(g[1]);
            }
            return Reply.ok(labels);
        });
        s.route("/game/thirdParty/saveHistory", r -> {
            List<String> history = history(store, r.accountId());
            String uid = String.valueOf(r.param("uid"));
            history.remove(uid);
            history.add(0, uid);
            return Reply.ok(null);
        });
        s.route("/game/thirdParty/getHistory", r -> {
            JSONArray list = new JSONArray();
            for (String uid : history(store, r.accountId())) {
                for (String[] g : GAMES) {
                    if (g[0].equals(uid)) {
                        list.add(game(g));
                    }
                }
            }
            return Reply.ok(list);
        });
        s.route("/game/thirdParty/recordPlayTime", r -> {
            long before = playSeconds(store, r.accountId());
            store.table("gamePlayTime").merge(r.accountId() + "/" + r.param("gameId"),
                    parseLong(r.param("seconds")), (a, b) -> (Long) a + (Long) b);
            for (long goal = before / GAME_GOAL_SECONDS + 1; goal <= playSeconds(store, r.accountId()) / GAME_GOAL_SECONDS; goal++) {
                taskState(store, r.accountId()).getJSONArray("claimable").add("game_" + goal * GAME_GOAL_SECONDS / 60);
            }
            return Reply.ok(null);
        });
    }

    private static JSONObject activity(Store store, String activityId) {
        Object spread = store.table("spread").get(String.valueOf(activityId));
        return (JSONObject) (spread != null ? spread : store.table("cashBack").get(String.valueOf(activityId)));
    }

    private static JSONObject taskState(Store store, String accountId) {
        return (JSONObject) store.table("task").computeIfAbsent(String.valueOf(accountId), k -> {
            JSONObject jo = new JSONObject(true);
            jo.put("totalRewardPT", 0);
            jo.put("rewardAdTimes", 0);
            jo.put("claimable", new JSONArray());
            return jo;
        });
    }

    private static JSONObject userTasks(Store store, String accountId) {
        JSONObject state = taskState(store, accountId);
        JSONObject jo = new JSONObject(true);
        jo.put("totalRewardPT", String.valueOf(state.getIntValue("totalRewardPT")));
        jo.put("offerWall", card("Complete an offer to earn points", new JSONArray()));
        JSONArray game = new JSONArray();
        game.add(task(state, "game", playSeconds(store, accountId) / 60));
        jo.put("game", card("Play a game for " + GAME_GOAL_SECONDS / 60 + " minutes", game));
        int scratched = (Integer) store.table("scratchedToday").getOrDefault(accountId + "/" + today(), 0);
        JSONArray scratch = new JSONArray();
        scratch.add(task(state, "scratch", scratched));
        JSONObject dailyScratch = card("Scratch " + SCRATCH_GOAL + " cards today", scratch);
        // today's claimed: no task left today
        dailyScratch.put("noTask", scratched >= SCRATCH_GOAL && !state.getJSONArray("claimable").contains("scratch_" + today()));
        jo.put("dailyScratch", dailyScratch);
        JSONObject rewardAd = card("Watch 3 reward videos", null);
        rewardAd.put("task", task(state, "reward", state.getIntValue("rewardAdTimes")));
        jo.put("rewardAd", rewardAd);
        return jo;
    }

    /** A card's task: its kind's first claimable id waiting for receive, else the next in progress. */
    private static JSONObject task(JSONObject state, String kind, long curTimes) {
        String id = null;
        for (Object each : state.getJSONArray("claimable")) {
            id = id == null && String.valueOf(each).startsWith(kind + "_") ? String.valueOf(each) : id;
        }
        JSONObject task = new JSONObject(true);
        task.put("id", id == null ? kind + "_next" : id);
        task.put("curTimes", String.valueOf(curTimes));
        task.put("status", id == null ? "IN_PROGRESS" : "WAIT_FOR_RECEIVE");
        return task;
    }

    /** The seconds the account has played, all games together. */
    private static long playSeconds(Store store, String accountId) {
        return store.table("gamePlayTime").entrySet().stream().filter(e -> e.getKey().startsWith(accountId + "/"))
                .mapToLong(e -> (Long) e.getValue()).sum();
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private static JSONObject card(String text, JSONArray tasks) {
        JSONObject jo = new JSONObject(true);
        jo.put("text", text);
        jo.put("noTask", false);
        if (tasks != null) {
            jo.put("tasks", tasks);
        }
        return jo;
    }

    private static JSONObject createSpread(Store store, String accountId) {
        long now = System.currentTimeMillis();
        JSONObject spread = new JSONObject(true);
        spread.put("id", store.nextId());
        spread.put("accountId", accountId);
        spread.put("status", "ACTIVE");
        spread.put("currentPoint", "0");
        spread.put("maxPoint", "100");
        spread.put("unit", PT);
        spread.put("text", "Help me reach 100 PT on " + KEY_WORD + " " + SEPARATOR + spread.getString("id") + SEPARATOR);
        spread.put("helpers", new JSONArray());
        spread.put("deadAt", now + DAY_MS);
        spread.put("receiveDeadAt", now + 2 * DAY_MS);
        spread.put("canBasePoint", true);
        JSONObject statistic = new JSONObject(true);
        statistic.put("assists", new JSONArray());
        statistic.put("rewards", new JSONArray());
        spread.put("statistic", statistic);
        store.table("spread").put(spread.getString("id"), spread);
        store.table("spreadByAccount").put(String.valueOf(accountId), spread);
        return spread;
    }

    /** Each helper adds 20 points; reaching the maximum completes the activity. */
    private static void addAssist(JSONObject spread, String helperId) {
        int point = Math.min(spread.getIntValue("maxPoint"), spread.getIntValue("currentPoint") + 20);
        spread.put("increasedPoint", "20");
        spread.put("currentPoint", String.valueOf(point));
        JSONObject assist = new JSONObject(true);
        assist.put("phoneNum", helperId);
        assist.put("point", "20");
        assist.put("unit", PT);
        spread.getJSONObject("statistic").getJSONArray("assists").add(assist);
        if (point >= spread.getIntValue("maxPoint")) {
            spread.put("status", "WAIT_FOR_RECEIVE");
        }
    }

    /** A cash-back for the account's call: its cost, the rate of its call auth for each minute begun
     *  while it was connected (nothing for a call of another account or one that never connected). */
    private static JSONObject createCashBack(Store store, String accountId, String callId) {
        long now = System.currentTimeMillis();
        JSONObject dial = CallHandlers.authorised(store, callId);
        long[] times = CallHandlers.callTimes(callId);
        BigDecimal cost = BigDecimal.ZERO;
        if (dial != null && String.valueOf(accountId).equals(dial.getString("display")) && times != null) {
            cost = dial.getBigDecimal("feeRate").multiply(CallHandlers.minutes(times));
        }
        JSONObject cashBack = new JSONObject(true);
        cashBack.put("id", store.nextId());
        cashBack.put("status", "ACTIVE");
        cashBack.put("callId", callId);
        cashBack.put("cost", cost);
        cashBack.put("currentAssist", 0);
        cashBack.put("steps", JSONArray.parseArray("[1,3,5]"));
        cashBack.put("backPercents", JSONArray.parseArray("[0.1,0.3,0.5]"));
        cashBack.put("deadAt", now + DAY_MS);
        cashBack.put("receiveDeadAt", now + 2 * DAY_MS);
        cashBack.put("text", "Help me get my call money back on " + KEY_WORD + " " + SEPARATOR
                + cashBack.getString("id") + SEPARATOR);
        cashBack.put("accountId", accountId);
        cashBack.put("helpers", new JSONArray());
        store.table("cashBack").put(cashBack.getString("id"), cashBack);
        store.table("cashBackByAccount").put(String.valueOf(accountId), cashBack);
        return cashBack;
    }

    private static JSONObject userActivities(Store store, String accountId) {
        JSONObject jo = new JSONObject(true);
        JSONObject spread = new JSONObject(true);
        JSONObject spreadConf = new JSONObject(true);
        spreadConf.put("maxPoint", "100");
        spreadConf.put("minPoint", "0");
        spreadConf.put("unit", PT);
        spread.put("conf", spreadConf);
        spread.put("info", info((JSONObject) store.table("spreadByAccount").get(String.valueOf(accountId))));
        jo.put("spreadActivity", spread);
        JSONObject cashBack = new JSONObject(true);
        JSONObject cashBackConf = new JSONObject(true);
        cashBackConf.put("maxBackPercent", "50%");
        cashBack.put("conf", cashBackConf);
        cashBack.put("info", info((JSONObject) store.table("cashBackByAccount").get(String.valueOf(accountId))));
        jo.put("callCashBack", cashBack);
        return jo;
    }

    private static JSONObject info(JSONObject activity) {
        if (activity == null) {
            return null;
        }
        JSONObject info = new JSONObject(true);
        info.put("id", activity.getString("id"));
        info.put("status", activity.getString("status"));
        JSONObject timed = timed(activity);
        info.put("deadTime", timed.getLongValue("deadTime"));
        info.put("receiveDeadTime", timed.getLongValue("receiveDeadTime"));
        return info;
    }

    /** The call's cost times the back percent of the highest step its helpers reached. */
    private static BigDecimal cashBack(JSONObject cashBack) {
        BigDecimal percent = BigDecimal.ZERO;
        for (int i = 0; i < cashBack.getJSONArray("steps").size(); i++) {
            if (cashBack.getIntValue("currentAssist") >= cashBack.getJSONArray("steps").getIntValue(i)) {
                percent = cashBack.getJSONArray("backPercents").getBigDecimal(i);
            }
        }
        return cashBack.getBigDecimal("cost").multiply(percent).stripTrailingZeros();
    }

    /** The activity as the app reads it: its deadlines as the milliseconds left until them (and a
     *  cash-back's amount). */
    private static JSONObject timed(JSONObject activity) {
        if (activity == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        JSONObject timed = (JSONObject) activity.clone();
        if (activity.containsKey("cost")) {
            timed.put("cashBack", cashBack(activity).toPlainString());
        }
        timed.put("deadTime", Math.max(0, activity.getLongValue("deadAt") - now));
        timed.put("receiveDeadTime", Math.max(0, activity.getLongValue("receiveDeadAt") - now));
        return timed;
    }

    @SuppressWarnings("unchecked")
    private static List<String> lockedProducts(Store store, String accountId) {
        return (List<String>) store.table("scratchLocked").computeIfAbsent(String.valueOf(accountId),
                k -> new java.util.concurrent.CopyOnWriteArrayList<String>());
    }

    private static Map<String, Object> scratchTimes(Store store) {
        return store.table("scratchTimes");
    }

    private static JSONObject productList(Store store, String accountId) {
        List<String> locked = lockedProducts(store, accountId);
        JSONObject jo = new JSONObject(true);
        JSONArray prods = new JSONArray();
        for (String[] p : SCRATCH_PRODUCTS) {
            JSONObject prod = new JSONObject(true);
            prod.put("id", p[0]);
            prod.put("award", p[1]);
            prod.put("unit", p[2]);
            prod.put("locked", locked.contains(p[0]) ? "Y" : "N");
            prods.add(prod);
        }
        jo.put("prods", prods);
        jo.put("unlockPrice", UNLOCK_PRICE);
        jo.put("unlockPriceUnit", "DCT");
        jo.put("nextRefresh", 0);
        return jo;
    }

    private static Reply unlock(Store store, String accountId, String productId) {
        if (!lockedProducts(store, accountId).remove(String.valueOf(productId))) {
            return Reply.fail("3005", "card is not locked");
        }
        return Reply.ok(null);
    }

    private static String[] productAward(String productId) {
        for (String[] p : SCRATCH_PRODUCTS) {
            if (p[0].equals(productId)) {
                return p;
            }
        }
        return SCRATCH_PRODUCTS[0];
    }

    /** Six different numbers from 1-20; the lucky number is among them one time in three. */
    private static JSONObject drawCard(Store store, Random random, String[] product, String accountId) {
        List<String> pool = new ArrayList<>();
        for (int i = 1; i <= 20; i++) {
            pool.add(String.valueOf(i));
        }
        java.util.Collections.shuffle(pool, random);
        List<String> numbers = new ArrayList<>(pool.subList(0, 6));
        String lucky = random.nextInt(3) == 0 ? numbers.get(random.nextInt(6)) : pool.get(6 + random.nextInt(14));
        JSONObject card = new JSONObject(true);
        card.put("id", store.nextId());
        card.put("luckyNumber", lucky);
        card.put("numbers", numbers);
        card.put("award", product[1]);
        card.put("unit", product[2]);
        card.put("productId", product[0]);
        store.table("scratchCard").put(card.getString("id"), card);
        JSONObject bonus = new JSONObject(true);
        bonus.put("id", store.nextId());
        // the card screen shows a bonus as won whatever it holds: there is always some award
        bonus.put("award", random.nextInt(2) == 0 ? "0.01" : "0.1");
        bonus.put("unit", "DCT");
        JSONObject held = (JSONObject) bonus.clone();
        held.put("accountId", String.valueOf(accountId));
        store.table("scratchBonus").put(bonus.getString("id"), held);
        JSONObject jo = new JSONObject(true);
        jo.put("card", card);
        jo.put("bonus", bonus);
        return jo;
    }

    private static JSONObject statistic(Store store, String accountId) {
        JSONObject jo = new JSONObject(true);
        Object times = scratchTimes(store).get(String.valueOf(accountId));
        jo.put("myTimes", times == null ? 0 : times);
        jo.put("maxTimes", 30);
        jo.put("lotteryThresHold", "10");
        jo.put("lotteryTime", System.currentTimeMillis() + DAY_MS);
        return jo;
    }

    private static JSONObject game(String[] g) {
        JSONObject jo = new JSONObject(true);
        jo.put("uid", g[0]);
        jo.put("name", g[1]);
        jo.put("type", g[2]);
        jo.put("desc", g[1] + " (" + g[3] + ")");
        jo.put("icon", "");
        jo.put("wall", "");
        // the game's page on the content stand-in (the games' host)
        jo.put("gameUrl", ContentServer.start().url() + "/games/" + g[0] + "?name=" + URLEncoder.encode(g[1], StandardCharsets.UTF_8)
                + "&category=" + URLEncoder.encode(g[3], StandardCharsets.UTF_8));
        jo.put("showAd", false);
        return jo;
    }

    private static JSONObject gameIndex() {
        JSONObject jo = new JSONObject(true);
        JSONArray banners = new JSONArray();
        banners.add(game(GAMES[0]));
        jo.put("banners", banners);
        JSONArray rolls = new JSONArray();
        rolls.add(game(GAMES[1]));
        jo.put("rollScreens", rolls);
        JSONArray categories = new JSONArray();
        Map<String, JSONArray> byTag = new java.util.LinkedHashMap<>();
        for (String[] g : GAMES) {
            byTag.computeIfAbsent(g[3], k -> new JSONArray()).add(game(g));
        }
        for (Map.Entry<String, JSONArray> e : byTag.entrySet()) {
            JSONObject category = new JSONObject(true);
            category.put("tag", e.getKey());
            category.put("list", e.getValue());
            categories.add(category);
        }
        jo.put("categories", categories);
        jo.put("bannerAds", new JSONArray());
        jo.put("categoryAds", new JSONArray());
        jo.put("skip", CATEGORIES_PER_BANNER);
        return jo;
    }

    private static JSONArray page(JSONArray list, Request r) {
        int start = (int) parseLong(r.param("start"));
        long limit = r.param("limit") == null ? list.size() : parseLong(r.param("limit"));
        JSONArray page = new JSONArray();
        for (int i = start; i < list.size() && page.size() < limit; i++) {
            page.add(list.get(i));
        }
        return page;
    }

    @SuppressWarnings("unchecked")
    private static List<String> history(Store store, String accountId) {
        return (List<String>) store.table("gameHistory").computeIfAbsent(String.valueOf(accountId),
                k -> new java.util.concurrent.CopyOnWriteArrayList<String>());
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
