package standin.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the backend's wallet, payment, top-up, exchange, voice room, invitation and reward
 * routes and help pages (cfg/ApiUrls): balances, wallet passwords, transfers with their fee, purchase and
 * subscription orders, top-up flows, PT exchanges, room ids and invitations, all kept in memory in
 * the Store's tables. Answers in the shapes the app's
 * own parsing code reads (BalanceVO, TransferFeeVO, SubscriptionVO, flowId, RewardVO lists).
 */
final class WalletHandlers {

    /** Fee choices offered for every transfer: type, amount, description. */
    private static final String[][] FEES = {{"NORMAL", "0.1", "normal"}, {"FAST", "0.5", "fast"}};

    /** DCT packages sold through Play: product id, DCT, USD. */
    private static final String[][] DCT_PRODUCTS = {{"dct_100", "100", "0.99"}, {"dct_500", "500", "4.99"}};

    /** Mobile top-up products: product id, DCT price, amount received, service charge in DCT. */
    private static final String[][] TOP_UP_PRODUCTS = {{"topup_5", "5", "5", "0.5"}, {"topup_10", "10", "10", "1"}};

    /** The share of a top-up's DCT price that PT may pay. */
    private static final BigDecimal TOP_UP_PT_SHARE = new BigDecimal("0.1");

    /** PT exchanges: product id, PT cost, DCT given, stock. */
    private static final String[][] EXCHANGES = {{"ex_1", "100", "1", "50"}, {"ex_5", "450", "5", "20"}};

    /** The lucky draw: product id, PT cost, DCT always given, DCT prize, chance in percent. */
    private static final String[] LUCK_DRAW = {"luck_1", "100", "1", "10", "10"};

    private static final BigDecimal POINTS_PER_DCT = new BigDecimal(100);

    /** The voice room's dial-in numbers. */
    private static final String[] ROOM_NUMBERS = {"+12025550143", "+442079460958"};

    private static final long ROOM_LIFETIME_MS = 24 * 3600 * 1000L;

    private static final BigDecimal INVITATION_REWARD = new BigDecimal("1");

    private static final long VIP_MONTH_MS = 30 * 24 * 3600 * 1000L;

    private WalletHandlers() {
    }

    static void register(BackendServer s) {
        Store store = s.store();
        s.route("/account/wallet/v2/balance", r -> Reply.ok(balance(store, r.accountId())));
        s.route("/account/wallet/password/set", r -> {
            store.table("walletPassword").put(r.accountId(), r.param("password"));
            // the account now has one: its next log-in answers isConfigTradePwd "Y"
            JSONObject account = store.account(r.accountId());
            if (account != null) {
                account.put("isConfigTradePwd", "Y");
            }
            return Reply.ok(null);
        });
        s.route("/account/wallet/password/modify", r -> {
            Map<String, Object> passwords = store.table("walletPassword");
            if (!String.valueOf(r.param("oldPassword")).equals(passwords.get(r.accountId()))) {
                return Reply.fail("2001", "wrong wallet password");
            }
            passwords.put(r.accountId(), r.param("password"));
            return Reply.ok(null);
        });
        s.route("/account/wallet/transfer/fee", r -> {
            if (store.table("wallet").values().stream()
                    .noneMatch(w -> ((JSONObject) w).getString("address").equals(r.param("remoteAddress")))) {
                return Reply.fail("95003", "no wallet has this address");
            }
            JSONArray fees = new JSONArray();
            for (String[] fee : FEES) {
                JSONObject jo = new JSONObject(true);
                jo.put("type", fee[0]);
                jo.put("value", fee[1]);
                jo.put("desc", fee[2]);
                fees.add(jo);
            }
            return Reply.ok(fees);
        });
        s.route("/account/wallet/transfer", r -> transfer(store, r));
        s.route("/payment/productsV2", r -> {
            JSONObject jo = new JSONObject(true);
            jo.put("events", new JSONArray());
            JSONArray products = new JSONArray();
            for (String[] p : DCT_PRODUCTS) {
                JSONObject product = new JSONObject(true);
                product.put("productId", p[0]);
                product.put("dct", p[1]);
                product.put("usd", p[2]);
                product.put("isSale", "N");
                products.add(product);
            }
            jo.put("products", products);
            return Reply.ok(jo);
        });
        s.route("/payment/order/createV2", r -> {
            JSONObject jo = new JSONObject(true);
            jo.put("orderId", order(store, r, "dct").getString("orderId"));
            return Reply.ok(jo);
        });
        s.route("/payment/order/subscription/create", r -> {
            JSONObject order = order(store, r, "subscription");
            JSONObject jo = new JSONObject(true);
            jo.put("orderId", order.getString("orderId"));
            jo.put("subscriptionId", r.param("productId") != null ? r.param("productId") : "vip_monthly");
            return Reply.ok(jo);
        });
        s.route("/payment/order/googlePay/notify/v2", r -> paid(store, r));
        s.route("/subscription/report", r -> paid(store, r));
        s.route("/account/getVipExtension", r -> Reply.ok(vipInfo(store, r.accountId())));
        s.route("/top-up/fetchFlows", r -> {
            JSONArray all = flows(store, r.accountId());
            int start = Math.min(Integer.parseInt(r.param("start") == null ? "0" : r.param("start")), all.size());
            int size = Integer.parseInt(r.param("size") == null ? "20" : r.param("size"));
            return Reply.ok(new JSONArray(all.subList(start, Math.min(all.size(), start + size))));
        });
        s.route("/top-up/fetchProducts", r -> {
            String nonce = store.nextId();
            store.table("topUpNonce").put(String.valueOf(r.accountId()), nonce);
            JSONObject jo = new JSONObject(true);
            jo.put("globalMobileNo", r.param("district") + r.param("mobileNo"));
            jo.put("maxAvailablePt", wallet(store, r.accountId()).getBigDecimal("point").toPlainString());
            jo.put("percentOfAvailablePt", TOP_UP_PT_SHARE.toPlainString());
            jo.put("nonce", nonce);
            JSONArray products = new JSONArray();
            for (String[] p : TOP_UP_PRODUCTS) {
                JSONObject product = new JSONObject(true);
                product.put("productId", p[0]);
                product.put("dct", p[1]);
                product.put("receive", p[2]);
                product.put("receiveCurrency", "USD");
                product.put("serviceCharge", p[3]);
                products.add(product);
            }
            JSONObject provider = new JSONObject(true);
            provider.put("providerCode", "LOCAL");
            provider.put("providerName", "Local operator");
            provider.put("products", products);
            JSONArray providers = new JSONArray();
            providers.add(provider);
            jo.put("providers", providers);
            return Reply.ok(jo);
        });
        s.route("/top-up/submit", r -> topUp(store, r));
        s.route("/account/extraInfo", r -> {
            JSONObject jo = new JSONObject(true);
            jo.put("walletAddress", wallet(store, r.accountId()).getString("address"));
            jo.put("invitationCode", invitationCode(store, r.accountId()));
            jo.put("isBeenInvited", store.table("inviter").containsKey(String.valueOf(r.accountId())) ? "Y" : "N");
            return Reply.ok(jo);
        });
        s.route("/invitation/number", r -> Reply.ok(invitationCode(store, r.accountId())));
        s.route("/invitation/submit", r -> {
            Map<String, Object> inviters = store.table("inviter");
            String code = String.valueOf(r.param("invitationCode"));
            if (inviters.containsKey(r.accountId())) {
                return Reply.fail("3001", "an invitation code was already submitted");
            }
            if (!store.table("invitationCode").containsValue(code) || code.equals(invitationCode(store, r.accountId()))) {
                return Reply.fail("3002", "no such invitation code");
            }
            inviters.put(r.accountId(), code);
            // The inviter earns the invitation reward in DCT, with a record in its reward list.
            for (Map.Entry<String, Object> e : store.table("invitationCode").entrySet()) {
                if (code.equals(e.getValue())) {
                    JSONObject wallet = wallet(store, e.getKey());
                    wallet.put("dct", wallet.getBigDecimal("dct").add(INVITATION_REWARD));
                    addReward(store, "invitation", e.getKey(), INVITATION_REWARD.toPlainString(), 0);
                }
            }
            return Reply.ok(null);
        });
        s.route("/account/wallet/queryScore", r -> {
            JSONObject jo = new JSONObject(true);
            jo.put("score", wallet(store, r.accountId()).getBigDecimal("score"));
            return Reply.ok(jo);
        });
        s.route("/account/wallet/exchange", r -> {
            BigDecimal points = new BigDecimal(r.param("amount"));
            JSONObject wallet = wallet(store, r.accountId());
            if (points.signum() <= 0 || wallet.getBigDecimal("point").compareTo(points) < 0) {
                return Reply.fail("2003", "insufficient balance");
            }
            wallet.put("point", wallet.getBigDecimal("point").subtract(points));
            wallet.put("dct", wallet.getBigDecimal("dct").add(points.divide(POINTS_PER_DCT)));
            return Reply.ok(null);
        });
        s.route("/exchange/getAll", r -> Reply.ok(exchanges(store, r.accountId())));
        s.route("/exchange/exchange", r -> exchange(store, r, false));
        s.route("/exchange/luckDraw", r -> exchange(store, r, true));
        s.route("/room/fetchPhoneNumbers", r -> {
            JSONArray numbers = new JSONArray();
            for (String number : ROOM_NUMBERS) {
                JSONObject jo = new JSONObject(true);
                jo.put("phoneNumber", number);
                numbers.add(jo);
            }
            return Reply.ok(numbers);
        });
        s.route("/room/fetchRoomId", r -> {
            JSONObject room = (JSONObject) store.table("room").compute(String.valueOf(r.accountId()), (k, old) -> {
                if (old != null && ((JSONObject) old).getLongValue("expireAt") > System.currentTimeMillis()) {
                    return old;
                }
                JSONObject jo = new JSONObject(true);
                jo.put("roomId", store.nextId());
                jo.put("expireAt", System.currentTimeMillis() + ROOM_LIFETIME_MS);
                return jo;
            });
            JSONObject jo = new JSONObject(true);
            jo.put("roomId", room.getString("roomId"));
            jo.put("expireSeconds", (room.getLongValue("expireAt") - System.currentTimeMillis()) / 1000);
            return Reply.ok(jo);
        });
        s.route("/topup.html", r -> {
            StringBuilder rows = new StringBuilder();
            for (String[] p : TOP_UP_PRODUCTS) {
                rows.append("<li>").append(p[2]).append(" USD for ").append(p[1]).append(" DCT plus ")
                        .append(p[3]).append(" DCT service charge</li>");
            }
            return page("Mobile top-up", "<p>Pick a number and an operator, then pay from your wallet"
                    + " with your wallet password.</p><ul>" + rows + "</ul>");
        });
        s.route("/walletRechargeDesc.html", r -> page("Filling your wallet",
                "<p>Send DCT to your wallet address, or buy DCT in the app. Transfers to your address"
                        + " show in your balance once they arrive.</p>"));
        s.route("/voiceRoom.html", r -> page("Voice room",
                "<p>Dial one of the room's numbers and enter your room id: " + String.join(", ", ROOM_NUMBERS) + ".</p>"));
        for (String kind : new String[]{"sharing", "active", "invitation"}) {
            s.route("/account/" + kind + "/reward/query", r -> Reply.ok(rewardMonth(store, kind, r.accountId(), r.param("time"))));
        }
        s.route("/account/room/reward/query", r -> {
            JSONArray all = rewards(store, "room", r.accountId());
            int start = Math.min(Integer.parseInt(r.param("start") == null ? "0" : r.param("start")), all.size());
            int size = Integer.parseInt(r.param("size") == null ? "20" : r.param("size"));
            return Reply.ok(new JSONArray(all.subList(start, Math.min(all.size(), start + size))));
        });
    }

    /** The account's wallet record, made on first use with nothing in it and an address of its own
     *  (the walletAddress that the account's extra info hands the app). */
    static JSONObject wallet(Store store, String accountId) {
        return (JSONObject) store.table("wallet").computeIfAbsent(String.valueOf(accountId), k -> {
            JSONObject jo = new JSONObject(true);
            jo.put("address", "DCT" + store.nextId());
            jo.put("dct", BigDecimal.ZERO);
            jo.put("point", BigDecimal.ZERO);
            jo.put("score", BigDecimal.ZERO);
            return jo;
        });
    }

    private static Reply page(String title, String body) {
        return Reply.raw("text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    /** The account's own invitation code, given on first ask. */
    private static String invitationCode(Store store, String accountId) {
        return (String) store.table("invitationCode").computeIfAbsent(String.valueOf(accountId), k -> "IV" + store.nextId());
    }

    /** Adds a reward record (RewardVO: reward, time, callDuration) to the account's list of that kind
     *  (sharing, active, invitation, room); other groups' handlers may add theirs the same way. */
    static void addReward(Store store, String kind, String accountId, String reward, long callDuration) {
        JSONObject jo = new JSONObject(true);
        jo.put("accountId", accountId);
        jo.put("reward", reward);
        jo.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        jo.put("callDuration", callDuration);
        store.table(kind + "Reward").put(store.nextId(), jo);
    }

    /** The account's reward records of that kind, newest first. */
    private static JSONArray rewards(Store store, String kind, String accountId) {
        JSONArray list = new JSONArray();
        store.table(kind + "Reward").entrySet().stream()
                .filter(e -> String.valueOf(accountId).equals(((JSONObject) e.getValue()).getString("accountId")))
                .sorted((a, b) -> Long.compare(Long.parseLong(b.getKey()), Long.parseLong(a.getKey())))
                .forEach(e -> list.add(e.getValue()));
        return list;
    }

    /** One page of a reward list: the records of the newest month before the month of the given
     *  time (the first record of the page shown last), or of the newest month when there is none. */
    private static JSONArray rewardMonth(Store store, String kind, String accountId, String time) {
        String before = time == null || time.length() < 7 ? null : time.substring(0, 7);
        String month = null;
        JSONArray page = new JSONArray();
        for (Object o : rewards(store, kind, accountId)) {
            String m = ((JSONObject) o).getString("time").substring(0, 7);
            if (before != null && m.compareTo(before) >= 0) {
                continue;
            }
            if (month == null) {
                month = m;
            }
            if (m.equals(month)) {
                page.add(o);
            }
        }
        return page;
    }

    private static JSONObject balance(Store store, String accountId) {
        JSONObject wallet = wallet(store, accountId);
        JSONObject jo = new JSONObject(true);
        jo.put("dct", wallet.getBigDecimal("dct").toPlainString());
        jo.put("dctUnit", "DCT");
        jo.put("point", wallet.getBigDecimal("point").toPlainString());
        jo.put("pointUnit", "PT");
        jo.put("usd", wallet.getBigDecimal("dct").toPlainString());
        jo.put("usdUnit", "USD");
        return jo;
    }

    /** Checks the wallet password, then moves amount plus fee out of the wallet (and into the
     *  wallet of the account holding that address, if one does). */
    private static Reply transfer(Store store, Request r) {
        String accountId = r.accountId();
        Object password = store.table("walletPassword").get(String.valueOf(accountId));
        if (password == null) {
            return Reply.fail("2002", "set a wallet password first");
        }
        if (!password.equals(r.param("tradePwd"))) {
            return Reply.fail("2001", "wrong wallet password");
        }
        BigDecimal amount = new BigDecimal(r.param("dct"));
        BigDecimal fee = BigDecimal.ZERO;
        for (String[] f : FEES) {
            if (f[0].equals(r.param("transferFeeType"))) {
                fee = new BigDecimal(f[1]);
            }
        }
        JSONObject from = wallet(store, accountId);
        if (from.getBigDecimal("dct").compareTo(amount.add(fee)) < 0) {
            return Reply.fail("2003", "insufficient balance");
        }
        from.put("dct", from.getBigDecimal("dct").subtract(amount.add(fee)));
        for (Object o : store.table("wallet").values()) {
            JSONObject to = (JSONObject) o;
            if (to.getString("address").equals(r.param("remoteAddress"))) {
                to.put("dct", to.getBigDecimal("dct").add(amount));
            }
        }
        String flowId = store.nextId();
        JSONObject flow = new JSONObject(true);
        flow.put("flowId", flowId);
        flow.put("accountId", accountId);
        flow.put("remoteAddress", r.param("remoteAddress"));
        flow.put("dct", amount.toPlainString());
        flow.put("fee", fee.toPlainString());
        store.table("transfer").put(flowId, flow);
        JSONObject jo = new JSONObject(true);
        jo.put("flowId", flowId);
        return Reply.ok(jo);
    }

    /** A purchase order waiting for its payment; unpaid until the store's purchase is reported. */
    private static JSONObject order(Store store, Request r, String kind) {
        JSONObject order = new JSONObject(true);
        order.put("orderId", store.nextId());
        order.put("accountId", r.accountId());
        order.put("productId", r.param("productId"));
        order.put("kind", kind);
        order.put("paid", false);
        store.table("order").put(order.getString("orderId"), order);
        return order;
    }

    /** The app reports a store purchase for its order: the order is marked paid with its token. */
    private static Reply paid(Store store, Request r) {
        JSONObject order = (JSONObject) store.table("order").get(String.valueOf(r.param("orderId")));
        if (order == null || r.param("purchaseToken") == null) {
            return Reply.fail("4001", "no such order");
        }
        if (!order.getBooleanValue("paid") && "dct".equals(order.getString("kind"))) {
            for (String[] p : DCT_PRODUCTS) {
                if (p[0].equals(order.getString("productId"))) {
                    JSONObject wallet = wallet(store, order.getString("accountId"));
                    wallet.put("dct", wallet.getBigDecimal("dct").add(new BigDecimal(p[1])));
                }
            }
        }
        if (!order.getBooleanValue("paid") && "subscription".equals(order.getString("kind"))) {
            // A paid VIP month, from now or from the end of the running one; the table "vip" holds
            // each account's expiry in milliseconds.
            store.table("vip").merge(order.getString("accountId"), System.currentTimeMillis() + VIP_MONTH_MS,
                    (old, now) -> Math.max((Long) old, System.currentTimeMillis()) + VIP_MONTH_MS);
            store.table("vipStart").putIfAbsent(order.getString("accountId"), System.currentTimeMillis());
        }
        order.put("paid", true);
        order.put("purchaseToken", r.param("purchaseToken"));
        // A reported subscription answers the account's VIP info, which the app stores as it is.
        return Reply.ok("subscription".equals(order.getString("kind")) ? vipInfo(store, order.getString("accountId")) : null);
    }

    /** The account's VIP info (VipInfoVO): VIP while a paid month runs, from the table "vip". */
    private static JSONObject vipInfo(Store store, String accountId) {
        long expiry = (Long) store.table("vip").getOrDefault(String.valueOf(accountId), 0L);
        JSONObject jo = new JSONObject(true);
        jo.put("vip", expiry > System.currentTimeMillis() ? "Y" : "N");
        jo.put("startTime", store.table("vipStart").getOrDefault(String.valueOf(accountId), 0L));
        jo.put("expiryTime", expiry);
        jo.put("economize", ((BigDecimal) store.table("vipSaved").getOrDefault(String.valueOf(accountId), BigDecimal.ZERO)).toPlainString());
        if (expiry > 0) {
            JSONObject subscription = new JSONObject(true);
            subscription.put("subscriptionId", "vip_monthly");
            subscription.put("packageName", "com.pririvan.totalk");
            subscription.put("status", expiry > System.currentTimeMillis() ? "Active" : "Expired");
            subscription.put("expiryMills", expiry);
            jo.put("googleSubscription", subscription);
        }
        return jo;
    }

    /** Pays a top-up from the wallet: the nonce of the last product list, the wallet password,
     *  then price plus service charge out of the DCT balance; only a payment that passes these
     *  uses the nonce up. */
    private static Reply topUp(Store store, Request r) {
        String accountId = String.valueOf(r.accountId());
        if (!store.table("topUpNonce").containsKey(accountId) || r.param("nonce") == null) {
            return Reply.fail("95018", "payment timed out");
        }
        Object password = store.table("walletPassword").get(accountId);
        if (password == null || !password.equals(r.param("payPassword"))) {
            return Reply.fail("2001", "wrong wallet password");
        }
        String[] product = null;
        for (String[] p : TOP_UP_PRODUCTS) {
            if (p[0].equals(r.param("productId"))) {
                product = p;
            }
        }
        if (product == null) {
            return Reply.fail("4002", "no such product");
        }
        // A VIP pays no service charge; what it saves shows as the VIP info's economize.
        boolean vip = "Y".equals(vipInfo(store, accountId).getString("vip"));
        BigDecimal serviceCharge = vip ? BigDecimal.ZERO : new BigDecimal(product[3]);
        BigDecimal price = new BigDecimal(product[1]).add(serviceCharge);
        JSONObject wallet = wallet(store, accountId);
        // With isUsePt, PT pays part of the price one for one: the product's share, whole PT,
        // at most what the wallet holds; the rest is rounded up to whole DCT.
        BigDecimal pt = BigDecimal.ZERO;
        if ("Y".equals(r.param("isUsePt"))) {
            pt = new BigDecimal(product[1]).multiply(TOP_UP_PT_SHARE).setScale(0, RoundingMode.DOWN).min(wallet.getBigDecimal("point"));
            price = price.subtract(pt).setScale(0, RoundingMode.UP);
        }
        if (wallet.getBigDecimal("dct").compareTo(price) < 0) {
            return Reply.fail("2003", "insufficient balance");
        }
        store.table("topUpNonce").remove(accountId);
        wallet.put("dct", wallet.getBigDecimal("dct").subtract(price));
        wallet.put("point", wallet.getBigDecimal("point").subtract(pt));
        if (vip) {
            store.table("vipSaved").merge(accountId, new BigDecimal(product[3]), (a, b) -> ((BigDecimal) a).add((BigDecimal) b));
        }
        JSONObject flow = new JSONObject(true);
        flow.put("flowId", store.nextId());
        flow.put("accountId", accountId);
        flow.put("createdTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        flow.put("currency", "USD");
        flow.put("dct", product[1]);
        flow.put("districtCode", r.param("district"));
        flow.put("mobileNo", r.param("mobileNo"));
        flow.put("globalMobileNo", r.param("district") + r.param("mobileNo"));
        flow.put("providerCode", "LOCAL");
        flow.put("providerName", "Local operator");
        flow.put("pt", pt.toPlainString());
        flow.put("receive", product[2]);
        flow.put("serviceCharge", serviceCharge.toPlainString());
        flow.put("status", "Submitted");
        store.table("topUp").put(flow.getString("flowId"), flow);
        JSONObject jo = new JSONObject(true);
        jo.put("flowId", flow.getString("flowId"));
        return Reply.ok(jo);
    }

    private static JSONObject exchanges(Store store, String accountId) {
        BigDecimal points = wallet(store, accountId).getBigDecimal("point");
        JSONArray list = new JSONArray();
        for (String[] e : EXCHANGES) {
            int stock = Integer.parseInt(e[3]) - ((Number) store.table("exchanged").getOrDefault(e[0], 0)).intValue();
            JSONObject jo = new JSONObject(true);
            jo.put("productId", e[0]);
            jo.put("exchangeAmount", Integer.parseInt(e[1]));
            jo.put("amountOfDCT", Integer.parseInt(e[2]));
            jo.put("inventory", stock);
            jo.put("canExchange", stock > 0 && points.compareTo(new BigDecimal(e[1])) >= 0 ? "Y" : "N");
            list.add(jo);
        }
        JSONObject luck = new JSONObject(true);
        luck.put("productId", LUCK_DRAW[0]);
        luck.put("exchangeAmount", Integer.parseInt(LUCK_DRAW[1]));
        luck.put("baseAmount", Integer.parseInt(LUCK_DRAW[2]));
        luck.put("prizeAmount", Integer.parseInt(LUCK_DRAW[3]));
        luck.put("prizeUnit", "DCT");
        luck.put("probability", LUCK_DRAW[4] + "%");
        luck.put("canExchange", points.compareTo(new BigDecimal(LUCK_DRAW[1])) >= 0 ? "Y" : "N");
        JSONObject jo = new JSONObject(true);
        jo.put("exchanges", list);
        jo.put("luckDraw", luck);
        return jo;
    }

    /** Spends the product's PT for its DCT; the lucky draw adds its prize by its chance. */
    private static Reply exchange(Store store, Request r, boolean luckDraw) {
        String productId = String.valueOf(r.param("productId"));
        BigDecimal cost = null;
        BigDecimal dct = null;
        if (luckDraw && LUCK_DRAW[0].equals(productId)) {
            cost = new BigDecimal(LUCK_DRAW[1]);
            boolean won = Math.random() * 100 < Integer.parseInt(LUCK_DRAW[4]);
            dct = new BigDecimal(won ? LUCK_DRAW[3] : LUCK_DRAW[2]);
        }
        for (String[] e : EXCHANGES) {
            if (!luckDraw && e[0].equals(productId)) {
                if (((Number) store.table("exchanged").getOrDefault(productId, 0)).intValue() >= Integer.parseInt(e[3])) {
                    return Reply.fail("5001", "sold out");
                }
                cost = new BigDecimal(e[1]);
                dct = new BigDecimal(e[2]);
            }
        }
        if (cost == null) {
            return Reply.fail("4002", "no such product");
        }
        JSONObject wallet = wallet(store, r.accountId());
        if (wallet.getBigDecimal("point").compareTo(cost) < 0) {
            return Reply.fail("2003", "insufficient balance");
        }
        wallet.put("point", wallet.getBigDecimal("point").subtract(cost));
        wallet.put("dct", wallet.getBigDecimal("dct").add(dct));
        if (!luckDraw) {
            store.table("exchanged").merge(productId, 1, (a, b) -> ((Number) a).intValue() + 1);
        }
        JSONObject jo = new JSONObject(true);
        jo.put("amount", dct.toPlainString());
        jo.put("unit", "DCT");
        return Reply.ok(jo);
    }

    private static JSONArray flows(Store store, String accountId) {
        JSONArray list = new JSONArray();
        for (Object o : store.table("topUp").values()) {
            if (String.valueOf(accountId).equals(((JSONObject) o).getString("accountId"))) {
                list.add(o);
            }
        }
        // Newest first.
        list.sort((a, b) -> Long.compare(((JSONObject) b).getLongValue("flowId"), ((JSONObject) a).getLongValue("flowId")));
        return list;
    }
}
