/*
 * Runs one HTTP request on an AsyncTask and reports the outcome to a ConnectionListener. execute2
 * stores the listener, fires onStart, then starts RequestTask. RequestTask reads the status and
 * body in the background and passes them through onPostExecute to notifyResult. cancel stops the
 * task and disconnects; onCancel reaches the listener through the task's onCancelled callback,
 * which re-enters cancel.
 */
package com.briletix.adfalcon.android.sdk.conn;

import android.os.AsyncTask;

import com.briletix.adfalcon.android.sdk.constant.AdErrorCode;
import com.briletix.adfalcon.android.sdk.util.DebugLog;
import com.safedk.android.internal.partials.AdFalconNetworkBridge;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public class HttpRequest {

    /**
     * Set from the background thread when the task starts, so cancel can disconnect a request that
     * is in progress.
     */
    private HttpURLConnection connection;

    private RequestTask task;

    private ConnectionListener listener;

    private ConnectionListener getListener() {
        return listener;
    }

    /**
     * Success needs status 200 and a non-null body; a 204 with an empty body goes to onError with
     * code 204. A null result, from an exception in doInBackground, becomes code -1. An exception
     * thrown by the listener's onSuccess is caught here, so that listener then also receives an
     * internal-error callback.
     */
    private void notifyResult(Response2 result) {

        try {
            if (result != null && result.body != null) {
                if (result.statusCode == 200) {
                    getListener().onSuccess(result.body);
                } else {
                    getListener().onError(result.statusCode, "Communication Error", AdErrorCode.COMMUNICATION_ERROR);
                }
            } else {
                getListener().onError(-1, "No response", AdErrorCode.COMMUNICATION_ERROR);
            }
        } catch (Exception e) {
            getListener().onError(-1, "Internal Error", AdErrorCode.GENERIC_SDK_ERROR);
            DebugLog.logException(e);
        }
    }

    private void setConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    private void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Disconnecting closes the underlying stream. Failures here are only logged, so cancel
     * still reaches the listener.
     */
    private void closeConnection() {
        try {
            if (getConnection() != null) {
                AdFalconNetworkBridge.httpUrlConnectionDisconnect(getConnection());
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    private HttpURLConnection getConnection() {
        return connection;
    }

    /**
     * With a live task, cancel(false) marks it cancelled so onCancelled runs instead of
     * onPostExecute. That call re-enters here, sees isCancelled true, and falls through.
     */
    public void cancel() {
        try {
            if (task != null && !task.isCancelled() && task.cancel(false)) {
                // onCancelled will call back here and notify the listener once.
                closeConnection();
                return;
            }
            closeConnection();
            getListener().onCancel();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * A new RequestTask is built on each call because an AsyncTask executes only once.
     */
    public void execute2(final HttpURLConnection urlConnection, final ConnectionListener listener) throws Exception {
        if (urlConnection == null)
            throw new Exception("HttpGet must not be null");
        if (listener == null)
            throw new Exception("asyncConnListener must not be null");

        setListener(listener);
        getListener().onStart();

        task = new RequestTask();
        task.execute(urlConnection);
    }

    private class Response2 {
        public int statusCode;
        public String body;
    }

    private class RequestTask extends AsyncTask<HttpURLConnection, Integer, Response2> {
        @Override
        protected Response2 doInBackground(HttpURLConnection... req) {

            Response2 response = new Response2();
            BufferedReader reader = null;
            HttpURLConnection connection = null;
            try {
                connection = req[0];
                setConnection(connection);

                response.statusCode = AdFalconNetworkBridge.httpUrlConnectionGetResponseCode(connection);
                // Statuses of 400 and above read the error stream, so the server's error body is
                // still captured.
                InputStream stream = response.statusCode >= 400 ? connection.getErrorStream() : AdFalconNetworkBridge.urlConnectionGetInputStream(connection);
                if (stream == null) {
                    response.body = "";
                    return response;
                }
                reader = new BufferedReader(new InputStreamReader(stream));
                // lines are joined without separators
                StringBuilder body = new StringBuilder();
                for (String line = null; (line = reader.readLine()) != null; ) {
                    body.append(line);
                }

                response.body = body.toString();

            } catch (Exception e) {
                DebugLog.logException(e);
                // Returning null instead of the partial response makes notifyResult report "No
                // response".
                return null;
            } finally {
                // Close failures are swallowed so the disconnect still runs and the result is
                // still returned.
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (connection != null) {
                        AdFalconNetworkBridge.httpUrlConnectionDisconnect(connection);
                    }
                } catch (Exception e) {
                }
            }
            return response;
        }

        @Override
        protected void onCancelled(Response2 result) {
            // Re-enters cancel, which now sees the task as cancelled and notifies onCancel.
            cancel();
        }

        @Override
        protected void onPostExecute(final Response2 httpResponse) {
            notifyResult(httpResponse);
        }

        @Override
        protected void onCancelled() {
            cancel();
        }
    }
}
