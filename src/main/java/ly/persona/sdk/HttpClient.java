/*
 * Sends an ApiRequest over HttpURLConnection and returns its status code and body as a
 * RestResponse. execute builds and connects through createConnection, reads the success or error
 * stream depending on the status, joins it into one string, logs both directions and disconnects
 * in every case. Any exception leaves the RestResponse empty, with a null body and code 0, so
 * callers get a response object rather than null.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.safedk.android.internal.partials.PersonalyNetworkBridge;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

class HttpClient {
    private final String requestArrow = " ---> ";
    private final String responseArrow = " <--- ";

    private final String codeLabel = " code: ";
    private final String errorLabel = " error ";

    protected HttpClient() {
    }


    /**
     * Sets a two-minute read timeout and a 15-second connect timeout; createConnection as written
     * opens its own connection with 15-second timeouts for both, so execute does not go through
     * here.
     */
    protected HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        urlConnection.setReadTimeout((int) TimeUnit.MINUTES.toMillis(2));
        urlConnection.setConnectTimeout(15000);
        return urlConnection;
    }

    final RestResponse execute(@NonNull ApiRequest apiRequest) {
        RestResponse result = new RestResponse();

        // A null request yields the empty response rather than an exception, despite the NonNull
        // annotation.
        if (apiRequest == null) {
            return result;
        }

        HttpURLConnection connection = null;
        try {
            //logging
            if (!TextUtils.isEmpty(apiRequest.getJsonBody())) {
                SdkLogger.logDebugTagged("RestClient", apiRequest.getTag() + requestArrow + apiRequest.getJsonBody());
            }

            connection = createConnection(apiRequest);
            int responseCode = PersonalyNetworkBridge.httpUrlConnectionGetResponseCode(connection);

            InputStream dataIn;
            // Statuses of 400 and above are read from getErrorStream, so an error body is still
            // returned along with its code.
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                dataIn = connection.getErrorStream();
                SdkLogger.logError("RestClient", apiRequest.getTag() + errorLabel + codeLabel + responseCode);
            } else {
                dataIn = PersonalyNetworkBridge.urlConnectionGetInputStream(connection);
                SdkLogger.logDebugTagged("RestClient", apiRequest.getTag() + codeLabel + responseCode);
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(dataIn));
            StringBuffer sb = new StringBuffer();

            String line;

            // readLine drops line terminators, so a multi-line body comes back joined with no
            // newlines.
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }

            in.close();
            dataIn.close();

            String string = sb.toString();

            //logging
            if (!TextUtils.isEmpty(string)) {
                SdkLogger.logDebugTagged("RestClient", apiRequest.getTag() + responseArrow + string);
            }

            // Reached only once the whole body has been read; a throw before this keeps body null
            // and code 0.
            result.setResult(string, responseCode);
        } catch (Throwable t) {
            SdkLogger.logErrorWithCause("RestClient", apiRequest.getTag() + " Connection exception: ", t);
        } finally {
            // Disconnect runs on success and failure alike, after the streams have been closed.
            if (connection != null) {
                PersonalyNetworkBridge.httpUrlConnectionDisconnect(connection);
            }
        }

        return result;
    }

    @VisibleForTesting
    protected HttpURLConnection createConnection(ApiRequest request) throws Exception {
        // The full URL is the base URL, path and parameter string joined with nothing added
        // between them, so each part must carry its own slashes and query separator.
        String requestConnectionUrl = request.getBaseUrl() + request.getUrl() + request.getUrlParamsString();
        SdkLogger.logDebugTagged("RestClient", request.getTag() + " " + request.getMethod() + " " + requestConnectionUrl);
        URL url = new URL(requestConnectionUrl);
        HttpURLConnection connection;

        // The https check picks the HttpsURLConnection type; both branches open and instrument the
        // connection the same way.
        if (requestConnectionUrl.contains("https")) {
            connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        } else {
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        }

        connection.setReadTimeout(15000);
        connection.setConnectTimeout(15000);

        // The request's own settings are applied before any output is opened, since
        // HttpURLConnection rejects changes to the method or headers once connected.
        request.applyToConnection(connection);

        //enable input
        connection.setDoInput(true);

        //enable output
        if (!TextUtils.isEmpty(request.getMethod()) && !request.getMethod().equalsIgnoreCase("GET")) {
            connection.setDoOutput(true);
        }

        //write data section
        if (!TextUtils.isEmpty(request.getJsonBody())) {
            // The JSON is sent as UTF-8. Opening the output stream connects implicitly, so the
            // later connect() only matters when no body was written.
            OutputStream os = PersonalyNetworkBridge.urlConnectionGetOutputStream(connection);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

            writer.write(request.getJsonBody());
            writer.flush();
            writer.close();
            os.close();
        }

        connection.connect();
        return connection;
    }

    /**
     * Holds the status code and the body as read; both stay at their defaults until setResult is
     * called.
     */
    static class RestResponse {
        private String body;
        private int code;

        /**
         * True for an error status (400 and up), the same line execute() reads the error stream
         * by: BaseResponse.parse and RestClient.getEndCardHtml take true as the error branch.
         */
        public static boolean isSuccessful(RestResponse response) {
            return response != null && response.code >= HttpURLConnection.HTTP_BAD_REQUEST;
        }

        public String getBody() {
            return body;
        }

        @VisibleForTesting
        protected RestResponse setResult(String data, int responseCode) {
            body = data;
            code = responseCode;
            return this;
        }

        public int getCode() {
            return code;
        }
    }
}
