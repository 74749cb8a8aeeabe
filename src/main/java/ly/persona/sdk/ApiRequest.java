package ly.persona.sdk;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.LinkedHashMap;
import java.util.Map;

import ly.persona.sdk.model.QueryParams;

/**
 * One call to the Persona.ly API: method, base URL, path, query parameters, headers and JSON body,
 * read by HttpClient when it opens the connection.
 */
class ApiRequest {

    private String method = "GET";
    private String baseUrl = "";
    private String url = "";
    private String tag = "";
    private String jsonBody;
    private QueryParams<String, Object> urlParams;
    private final Map<String, String> headers = new LinkedHashMap<>();

    ApiRequest() {
    }

    /**
     * The path may hold %s placeholders, filled from args in order, e.g. "/offers/%s".
     */
    ApiRequest(String method, String url, Object... args) {
        this.method = method;
        this.url = args.length == 0 ? url : String.format(url, args);
    }

    /**
     * Headers of a request made before a session token exists (the /init call).
     */
    void buildDefaultHeaders() {
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
    }

    /**
     * Default headers plus the session token, when there is one.
     */
    void buildHeaders(String sessionToken) {
        buildDefaultHeaders();
        if (!TextUtils.isEmpty(sessionToken)) {
            headers.put("Authorization", "Bearer " + sessionToken);
        }
    }

    void applyToConnection(HttpURLConnection connection) throws ProtocolException {
        connection.setRequestMethod(TextUtils.isEmpty(method) ? "GET" : method.toUpperCase());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
    }

    String getUrlParamsString() {
        return urlParams == null ? "" : urlParams.toQueryString();
    }

    void setUrlParams(QueryParams<String, Object> urlParams) {
        this.urlParams = urlParams;
    }

    String getMethod() {
        return method;
    }

    String getBaseUrl() {
        return baseUrl;
    }

    void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    String getUrl() {
        return url;
    }

    void setUrl(String url) {
        this.url = url;
    }

    String getTag() {
        return tag;
    }

    void setTag(String tag) {
        this.tag = tag;
    }

    String getJsonBody() {
        return jsonBody;
    }

    void setJsonBody(String jsonBody) {
        this.jsonBody = jsonBody;
    }
}
