/*
 * Base for tracking tasks that share a JsonSource holding the last stored JSON. When a task's
 * result reaches onPostExecute on the main thread, notifyFinished tells the registered
 * TaskListener, which lets a queue start its next task. Subclasses override notifyFinished to act
 * on the result first and then call super.
 */
package com.sdk.core.tracking;

import android.os.AsyncTask;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

/**
 * Base class of the tracking tasks; notifies its listener when finished.
 */
public abstract class BaseAsyncTask extends AsyncTask {

    protected final JsonSource dataSource;
    private TaskListener listener;

    public BaseAsyncTask(JsonSource source) {
        dataSource = source;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    /**
     * The base ignores value; it only tells the listener, and does nothing when none is set.
     */
    protected void notifyFinished(String value) {
        if (listener != null) {
            listener.onTaskFinished(this);
        }
    }

    /**
     * Runs with no parameters; as with any AsyncTask, one task can be executed only once.
     */
    public void executeOn(ThreadPoolExecutor executor) {
        executeOnExecutor(executor);
    }

    @Override
    protected void onPostExecute(Object value) {
        notifyFinished((String) value);
    }

    public interface TaskListener {
        void onTaskFinished(BaseAsyncTask task);
    }

    public interface JsonSource {
        JSONObject getData();

        void setData(JSONObject data);
    }
}
