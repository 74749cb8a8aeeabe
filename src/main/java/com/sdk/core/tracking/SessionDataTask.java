/*
 * Stores a payload in the shared JsonSource only when JsonHelper.statesEqual finds it differs from
 * the stored one. Back on the main thread, the payload string goes to onVisible of every
 * registered session whose id is in the task's set. An unchanged payload yields null, so no
 * session is called, but the listener is still told.
 */
package com.sdk.core.tracking;

import android.text.TextUtils;

import com.sdk.core.session.AdSessionImpl;
import com.sdk.core.internal.AdSessionRegistry;
import com.callazo.util.JsonHelper;

import java.util.HashSet;

import org.json.JSONObject;

/**
 * Stores the payload and reports it to the matching sessions as visible when it has changed
 */
public class SessionDataTask extends TrackedTask {
    public SessionDataTask(JsonSource source, HashSet<String> sessionIds, JSONObject payload, long timestamp) {
        super(source, sessionIds, payload, timestamp);
    }

    /**
     * Sessions not in sessionIds are left untouched; when the registry instance is null nothing is
     * sent.
     */
    private void dispatchEvent(String value) {
        AdSessionRegistry registry = AdSessionRegistry.getInstance();
        if (registry != null) {
            for (AdSessionImpl adSession : registry.getSessions()) {
                if (sessionIds.contains(adSession.getAdSessionId())) {
                    adSession.getSessionAgent().onVisible(value, timestamp);
                }
            }
        }
    }

    @Override
    protected void notifyFinished(String value) {
        if (!TextUtils.isEmpty(value)) {
            dispatchEvent(value);
        }

        // Runs even when nothing was dispatched, so a waiting TaskQueue moves on.
        super.notifyFinished(value);
    }

    /**
     * Runs in doInBackground. Example: payload {a:1} against stored {a:1} returns null; against
     * stored {a:2} it stores {a:1} and returns its string.
     */
    protected String computeResult(Object... params) {
        String value = null;

        if (!JsonHelper.statesEqual(payload, dataSource.getData())) {
            dataSource.setData(payload);
            value = payload.toString();
        }

        return value;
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
