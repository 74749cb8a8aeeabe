package standin.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the backend's GoIP device, call forwarding, device SMS, message, push binding,
 * call recording and attribution routes (cfg/ApiUrls), kept in memory in the Store's tables:
 * "goipDevice" (accountId to the bound device), "callForward" (accountId/condition to number),
 * "goipSms" (sent SMS), "noAckMsg" (accountId to the messages held until acknowledged),
 * "pushBinding" (userId to its push token), "records" (accountId to its call recordings) and
 * "referrer" (reported install payloads). Answers in the shapes the app's own parsing reads
 * (DeviceGetVO, CallForwardVo, NoAckMsgVO list, RecordsVO list, {url}, {dctFee, ptFee}); a
 * recording's link serves the bytes its record holds under "audio". A call authorised with
 * recording leaves its caller a record once it has ended (the times the call SDK's server saw),
 * processing at first, then ready with a silent audio file of the call's length; a download's fee
 * is refused when the wallet is short and taken from it when the download is reported.
 */
final class DeviceHandlers {

    /** Conditions of call forwarding; "4" names all of them (cancel all). */
    private static final String ALL_CONDITIONS = "4";
    private static final String[] CONDITIONS = {"0", "1", "2", "3"};

    /** A recording is ready this long after its call ended, and kept RECORD_KEPT_MS. */
    private static final long RECORD_PROCESSING_MS = 5_000;
    private static final long RECORD_KEPT_MS = 30 * 24 * 3600 * 1000L;
    /** A recording's download costs this much DCT for each minute begun. */
    private static final BigDecimal DOWNLOAD_DCT_PER_MINUTE = new BigDecimal("0.1");

    private DeviceHandlers() {
    }

    static void register(BackendServer s) {
        Store store = s.store();
        registerDevice(s, store);
        registerMessages(s, store);
        registerRecords(s, store);
    }

    private static void registerDevice(BackendServer s, Store store) {
        Map<String, Object> devices = store.table("goipDevice");
        s.route("/account/goipdevice/bind", r -> {
            String sn = r.param("sn");
            if (sn == null || sn.isEmpty()) {
                return Reply.fail("3001", "sn is empty");
            }
            for (Object device : devices.values()) {
                if (sn.equals(((JSONObject) device).getString("sn"))) {
                    return Reply.fail("3002", "device is bound to another account");
                }
            }
            JSONObject device = new JSONObject();
            device.put("sn", sn);
            device.put("carrier", "GoIP " + sn.substring(0, Math.min(4, sn.length())));
            device.put("deviceState", "OK");
            device.put("simState", "READY");
            device.put("signal", 4);
            device.put("simMark", "");
            device.put("isShared", "N");
            device.put("sharedCallMinutes", 0);
            devices.put(r.accountId(), device);
            return Reply.ok(device);
        });
        s.route("/account/goipdevice/getV2", r -> Reply.ok(devices.get(r.accountId())));
        s.route("/account/goipdevice/unbind", r -> {
            JSONObject device = ownDevice(devices, r);
            if (device == null) {
                return Reply.fail("3003", "no such device");
            }
            devices.remove(r.accountId());
            return Reply.ok(null);
        });
        s.route("/account/device/check", r -> devices.containsKey(r.accountId())
                ? Reply.ok(null) : Reply.fail("3003", "no such device"));
        s.route("/account/device/reboot", r -> {
            JSONObject device = ownDevice(devices, r);
            return device == null ? Reply.fail("3003", "no such device") : Reply.ok(null);
        });
        s.route("/account/device/setSimMark", r -> {
            JSONObject device = ownDevice(devices, r);
            if (device == null) {
                return Reply.fail("3003", "no such device");
            }
            device.put("simMark", r.param("simMark"));
            return Reply.ok(null);
        });
        s.route("/account/device/sharing/set", r -> {
            JSONObject device = ownDevice(devices, r);
            if (device == null) {
                return Reply.fail("3003", "no such device");
            }
            device.put("isShared", r.param("isShared"));
            String minutes = r.param("sharedCallMinutes");
            if (minutes != null && !minutes.isEmpty()) {
                device.put("sharedCallMinutes", Integer.parseInt(minutes));
            }
            return Reply.ok(null);
        });

        // command 2 reads a condition's rule, 3 sets it to phoneNum, 4 removes it.
        Map<String, Object> forwards = store.table("callForward");
        s.route("/account/callForward/execute", r -> {
            if (!devices.containsKey(r.accountId())) {
                return Reply.fail("3003", "no such device");
            }
            String condition = r.param("condition");
            String command = r.param("command");
            String key = r.accountId() + "/" + condition;
            JSONObject vo = new JSONObject();
            if ("3".equals(command)) {
                forwards.put(key, r.param("phoneNum"));
            } else if ("4".equals(command)) {
                if (ALL_CONDITIONS.equals(condition)) {
                    for (String each : CONDITIONS) {
                        forwards.remove(r.accountId() + "/" + each);
                    }
                } else {
                    forwards.remove(key);
                }
            } else if (!"2".equals(command)) {
                return Reply.fail("3004", "unknown command");
            }
            // status "0": the device carried the command out ("1": it could not be reached);
            // an empty phoneNum means the condition is off.
            Object number = forwards.get(key);
            boolean online = !"OFFLINE".equals(((JSONObject) devices.get(r.accountId())).getString("deviceState"));
            vo.put("status", online ? "0" : "1");
            vo.put("phoneNum", number == null ? "" : number);
            return Reply.ok(vo);
        });
    }

    private static JSONObject ownDevice(Map<String, Object> devices, Request r) {
        JSONObject device = (JSONObject) devices.get(r.accountId());
        String sn = r.param("sn");
        if (device == null || (sn != null && !sn.equals(device.getString("sn")))) {
            return null;
        }
        return device;
    }

    @SuppressWarnings("unchecked")
    private static void registerMessages(BackendServer s, Store store) {
        Map<String, Object> sent = store.table("goipSms");
        s.route("/account/goipsms/sendSms", r -> {
            if (!store.table("goipDevice").containsKey(r.accountId())) {
                return Reply.fail("3003", "no such device");
            }
            JSONObject sms = new JSONObject();
            sms.put("accountId", r.accountId());
            sms.put("callee", r.param("callee"));
            sms.put("content", r.param("content"));
            sms.put("msgId", r.param("msgId"));
            sent.put(store.nextId(), sms);
            return Reply.ok(null);
        });

        // Held messages stay until the app acknowledges them by id.
        Map<String, Object> held = store.table("noAckMsg");
        s.route("/msg/v2/fetchNoAckMsg", r -> {
            List<JSONObject> messages = (List<JSONObject>) held.get(r.accountId());
            return Reply.ok(messages == null ? new JSONArray() : new JSONArray(new ArrayList<>(messages)));
        });
        s.route("/msg/msgAck", r -> {
            String id = r.param("id");
            for (Object list : held.values()) {
                ((List<JSONObject>) list).removeIf(m -> id != null && id.equals(m.getString("id")));
            }
            return Reply.ok(null);
        });

        // Push binding, on the push domain.
        Map<String, Object> bindings = store.table("pushBinding");
        s.route("/v1/bindDevice", r -> {
            JSONObject binding = new JSONObject();
            binding.put("appId", r.param("appId"));
            binding.put("deviceType", r.param("deviceType"));
            binding.put("deviceToken", r.param("deviceToken"));
            binding.put("pushType", r.param("pushType"));
            bindings.put(r.param("userId"), binding);
            return Reply.ok(null);
        });
        s.route("/v1/unbindDevice", r -> {
            bindings.remove(r.param("userId"));
            return Reply.ok(null);
        });

        // Install attribution reports of the report workers.
        Map<String, Object> referrers = store.table("referrer");
        s.route("/referrer/v1/fo", r -> {
            referrers.put("fo/" + store.nextId(), r.param("payload"));
            return Reply.ok(null);
        });
        s.route("/referrer/v1/fa", r -> {
            referrers.put("fa/" + store.nextId(), r.param("payload"));
            return Reply.ok(null);
        });
    }

    @SuppressWarnings("unchecked")
    private static void registerRecords(BackendServer s, Store store) {
        Map<String, Object> records = store.table("records");
        s.route("/record/fetchRecords", r -> {
            List<JSONObject> own = recordCalls(store, r.accountId());
            JSONArray page = new JSONArray();
            if (own != null) {
                int start = parseInt(r.param("start"), 0);
                int size = parseInt(r.param("size"), own.size());
                for (int i = start; i < own.size() && i < start + size; i++) {
                    page.add(own.get(i));
                }
            }
            return Reply.ok(page);
        });
        s.route("/record/remove", r -> {
            List<JSONObject> own = (List<JSONObject>) records.get(r.accountId());
            String appCallId = r.param("x");
            if (own == null || !own.removeIf(each -> appCallId != null && appCallId.equals(each.getString("appCallId")))) {
                return Reply.fail("3101", "no such record");
            }
            return Reply.ok(null);
        });
        s.route("/record/fetchRecordUrl", r -> {
            JSONObject record = findRecord(records, r);
            if (record == null) {
                return Reply.fail("3101", "no such record");
            }
            JSONObject result = new JSONObject();
            result.put("url", s.url() + "/record/file/" + record.getString("appCallId") + ".mp3");
            return Reply.ok(result);
        });
        s.route("/record/file/", r -> {
            String name = r.path().substring("/record/file/".length());
            for (Object own : records.values()) {
                for (JSONObject each : (List<JSONObject>) own) {
                    if (name.equals(each.getString("appCallId") + ".mp3") && each.get("audio") != null) {
                        return Reply.file("audio/mpeg", each.getBytes("audio"));
                    }
                    if (name.equals(each.getString("appCallId") + ".mp3") && each.containsKey("readyAt")
                            && "Y".equals(each.getString("isRecordExists"))) {
                        return Reply.file("audio/mpeg", silence(each.getLongValue("callEndTime") - each.getLongValue("callStartTime")));
                    }
                }
            }
            return Reply.notFound(r.path());
        });
        s.route("/record/downloadCheck", r -> {
            JSONObject record = findRecord(records, r);
            if (record == null) {
                return Reply.fail("3101", "no such record");
            }
            if (!covers(WalletHandlers.wallet(store, r.accountId()), record)) {
                return Reply.fail("2003", "insufficient balance");
            }
            JSONObject fees = new JSONObject();
            fees.put("dctFee", record.getOrDefault("dctFee", "0"));
            fees.put("ptFee", record.getOrDefault("ptFee", "0"));
            return Reply.ok(fees);
        });
        s.route("/record/downloadedNotify", r -> {
            JSONObject record = findRecord(records, r);
            if (record == null) {
                return Reply.fail("3101", "no such record");
            }
            JSONObject wallet = WalletHandlers.wallet(store, r.accountId());
            if (!covers(wallet, record)) {
                return Reply.fail("2003", "insufficient balance");
            }
            wallet.put("dct", wallet.getBigDecimal("dct").subtract(fee(record, "dctFee")));
            wallet.put("point", wallet.getBigDecimal("point").subtract(fee(record, "ptFee")));
            record.put("downloaded", true);
            return Reply.ok(null);
        });
    }

    private static BigDecimal fee(JSONObject record, String kind) {
        return new BigDecimal(String.valueOf(record.getOrDefault(kind, "0")));
    }

    /** Whether the wallet holds the record's download fees. */
    private static boolean covers(JSONObject wallet, JSONObject record) {
        return wallet.getBigDecimal("dct").compareTo(fee(record, "dctFee")) >= 0
                && wallet.getBigDecimal("point").compareTo(fee(record, "ptFee")) >= 0;
    }

    /** The account's records, with a record for each of its recorded calls that has ended (once:
     *  a removed one stays removed), ready RECORD_PROCESSING_MS after the call (its file then made
     *  from its length). */
    @SuppressWarnings("unchecked")
    private static List<JSONObject> recordCalls(Store store, String accountId) {
        List<JSONObject> own = (List<JSONObject>) store.table("records").computeIfAbsent(String.valueOf(accountId),
                k -> new CopyOnWriteArrayList<JSONObject>());
        for (String appCallId : store.table("callAuth").keySet()) {
            JSONObject dial = CallHandlers.authorised(store, appCallId);
            long[] times = CallHandlers.callTimes(appCallId);
            if (times != null && "Y".equals(dial.getString("isRecord")) && String.valueOf(accountId).equals(dial.getString("display"))
                    && store.table("recordedCalls").putIfAbsent(appCallId, accountId) == null) {
                JSONObject record = new JSONObject();
                record.put("appCallId", appCallId);
                record.put("calleeMobile", dial.getString("callee"));
                record.put("callStartTime", times[0]);
                record.put("callEndTime", times[1]);
                record.put("expireTime", times[1] + RECORD_KEPT_MS);
                record.put("isRecordExists", "N");
                record.put("readyAt", times[1] + RECORD_PROCESSING_MS);
                record.put("dctFee", DOWNLOAD_DCT_PER_MINUTE.multiply(CallHandlers.minutes(times)).toPlainString());
                own.add(0, record);
            }
        }
        for (JSONObject record : own) {
            if (record.containsKey("readyAt") && "N".equals(record.getString("isRecordExists"))
                    && record.getLongValue("readyAt") <= System.currentTimeMillis()) {
                record.put("isRecordExists", "Y");
            }
        }
        return own;
    }

    /** A plain audio file of the length: silent MPEG-1 Layer III frames (32 kbit/s, 44.1 kHz, mono,
     *  104 bytes and 1152 samples each: a header and zero side info). */
    private static byte[] silence(long millis) {
        int frames = (int) (millis * 44_100 / 1_152_000);
        byte[] audio = new byte[frames * 104];
        for (int i = 0; i < audio.length; i += 104) {
            audio[i] = (byte) 0xFF;
            audio[i + 1] = (byte) 0xFB;
            audio[i + 2] = 0x10;
            audio[i + 3] = (byte) 0xC4;
        }
        return audio;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject findRecord(Map<String, Object> records, Request r) {
        List<JSONObject> own = (List<JSONObject>) records.get(r.accountId());
        String appCallId = r.param("appCallId");
        if (own == null || appCallId == null) {
            return null;
        }
        for (JSONObject each : own) {
            if (appCallId.equals(each.getString("appCallId"))) {
                return each;
            }
        }
        return null;
    }

    private static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
