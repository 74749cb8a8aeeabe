package com.sdk.core.tracking;

import java.util.HashSet;

import org.json.JSONObject;

/**
 * A task carrying a payload for a set of ad session ids
 */
public abstract class TrackedTask extends BaseAsyncTask {

    protected final long timestamp;
    protected final HashSet<String> sessionIds;
    protected final JSONObject payload;

    public TrackedTask(JsonSource source, HashSet<String> sessionIds, JSONObject payload, long timestamp) {
        super(source);
        // Copies the ids so later changes to the caller's set don't reach this task. The payload
        // is kept as is.
        this.sessionIds = new HashSet<String>(sessionIds);
        this.payload = payload;
        this.timestamp = timestamp;
    }
}
