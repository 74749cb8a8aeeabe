/*
 * Keeps a single process-wide map of string values that expire either by time or by use. Each get
 * and put first sweeps out expired entries, so nothing is removed between calls.
 */
package com.briletix.adfalcon.android.sdk.cache;

import com.briletix.adfalcon.android.sdk.util.DebugLog;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

public class AdCache {

    static AdCache instance;

    Hashtable<String, CacheEntry> entries = new Hashtable<String, CacheEntry>();

    private AdCache() {

    }

    public static AdCache getInstance() {
        if (instance == null)
            instance = new AdCache();

        return instance;
    }

    private void purgeExpired() {
        try {
            // Keys are gathered first and removed after the loop, because removing from a
            // Hashtable while iterating its keySet throws ConcurrentModificationException.
            Vector<String> toRemove = new Vector<String>();
            for (String e : entries.keySet()) {
                CacheEntry entry = entries.get(e);
                if (entry.isExpired()) {
                    toRemove.add(e);
                    DebugLog.logWarning("Cache remove (key: " + e + ", " + entry.value + ")");
                }
            }

            for (String key : toRemove) {
                entries.remove(key);
            }

        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * A value is returned at most three times: gets one to three raise hitCount to 3, and the
     * fourth get's sweep removes the entry and returns null. A null key throws inside Hashtable
     * and is also reported as null.
     */
    public String get(String key) {
        try {
            // purging
            purgeExpired();

            // getting
            if (!entries.containsKey(key))
                return null;

            CacheEntry entry = entries.get(key);
            entry.hitCount += 1;
            DebugLog.logWarning("Cache get (key: " + key + ", " + entry.value + ")");
            return entry.value;
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return null;
    }

    /**
     * Replaces any entry under the same key, resetting its hit count and age.
     */
    public void put(String key, String value, long ttlMillis) {
        try {
            // purging
            purgeExpired();

            // putting
            DebugLog.logWarning("Cache add (key: " + key + ", " + value + ")");
            entries.put(key, new CacheEntry(value, ttlMillis));
        } catch (Exception e) {
            DebugLog.logException(e);
        }

    }

    private class CacheEntry {
        String value;
        int hitCount;
        long createdAt;
        long ttlMillis;
        int maxHits;

        CacheEntry(String value, long ttlMillis) {
            this.value = value;
            // a TTL of 0 or above two minutes falls back to two minutes
            if (ttlMillis == 0 || ttlMillis > 120000) {
                this.ttlMillis = 120000;
            } else {
                this.ttlMillis = ttlMillis;
            }
            this.maxHits = 3;
            this.createdAt = Calendar.getInstance().getTimeInMillis();
        }

        boolean isExpired() {
            return Calendar.getInstance().getTimeInMillis() > createdAt + ttlMillis || hitCount >= maxHits;
        }

    }
}
