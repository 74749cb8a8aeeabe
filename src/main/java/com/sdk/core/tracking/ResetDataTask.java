/*
 * Clears the shared JsonSource data on the background thread and returns null, so finishing only
 * notifies the listener.
 */
package com.sdk.core.tracking;

public class ResetDataTask extends BaseAsyncTask {

    public ResetDataTask(JsonSource source) {
        super(source);
    }

    protected String computeResult(Object... params) {
        dataSource.setData(null);

        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return computeResult(params);
    }
}
