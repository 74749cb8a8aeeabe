package standin.backend;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The backend stand-in's memory: accounts by id, one table a feature group (records by key), and
 * the log of requests served, which the start and the tests read as the server's state.
 */
public final class Store {

    private final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> tables = new ConcurrentHashMap<>();
    private final List<String> served = new CopyOnWriteArrayList<>();
    private final AtomicLong ids = new AtomicLong(10000);

    /** Accounts by accountId; each holds the fields the handlers keep for it. */
    public Map<String, JSONObject> accounts() {
        return accounts;
    }

    public JSONObject account(String accountId) {
        return accountId == null ? null : accounts.get(accountId);
    }

    /** A feature group's own records, created on first use. */
    public Map<String, Object> table(String name) {
        return tables.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
    }

    public String nextId() {
        return String.valueOf(ids.incrementAndGet());
    }

    /** Paths served so far, in order. */
    public List<String> served() {
        return served;
    }

    void log(Request request, Reply reply) {
        served.add(request.path());
    }
}
