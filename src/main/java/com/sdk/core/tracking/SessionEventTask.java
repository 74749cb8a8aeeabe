/*
 * Sends the payload string to onNotVisible of every registered session whose id is in the task's
 * set, on every run. Unlike SessionDataTask, it neither compares with nor writes the shared
 * JsonSource, so an identical payload is sent again each time.
 */
package com.sdk.core.tracking;

import com.sdk.core.session.AdSessionImpl;
import com.sdk.core.internal.AdSessionRegistry;

import java.util.HashSet;

import org.json.JSONObject;

/**
 * Reports the payload to the matching sessions as not visible
 */
public class SessionEventTask extends TrackedTask {
    public SessionEventTask(JsonSource source, HashSet<String> sessionIds, JSONObject payload, long timestamp) {
        super(source, sessionIds, payload, timestamp);
    }

    private void dispatchEvent(String value) {
        AdSessionRegistry registry = AdSessionRegistry.getInstance();
        if (registry != null) {
            for (AdSessionImpl adSession : registry.getSessions()) {
                if (sessionIds.contains(adSession.getAdSessionId())) {
                    adSession.getSessionAgent().onNotVisible(value, timestamp);
                }
            }
        }
    }

    @Override
    protected void notifyFinished(String value) {
        // Dispatch comes before the listener is told, so sessions get the event before the queue
        // starts the next task.
        dispatchEvent(value);
        super.notifyFinished(value);
    }

    protected String computeResult(Object... params) {
        return payload.toString();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return computeResult(params);
    }

    @Override
    protected void onPostExecute(Object value) {
        notifyFinished((String) value);
    }
}
