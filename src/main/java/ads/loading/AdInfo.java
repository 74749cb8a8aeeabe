/*
 * Holds the identifiers and optional settings of one ad query. Each field is set only in a
 * constructor and read back through a getter, and the class has no setters.
 */
package ads.loading;

public class AdInfo {
    private String queryId;

    private String adUnitId;

    private String queryToken;

    private String signal;

    /**
     * Boxed so it can be null when no timeout is given, so callers that unbox it must check for
     * null first.
     */
    private Integer timeoutSeconds;

    public AdInfo(
            String queryId,
            String adUnitId
    ) {
        // Passes nulls, so getQueryToken, getSignal and getTimeoutSeconds all return null for
        // objects built with this constructor.
        this(queryId, adUnitId, null, null, null);
    }

    public AdInfo(
            String queryId,
            String adUnitId,
            String queryToken,
            String signal,
            Integer timeoutSeconds
    ) {
        this.queryId = queryId;
        this.adUnitId = adUnitId;
        this.queryToken = queryToken;
        this.signal = signal;
        this.timeoutSeconds = timeoutSeconds;
    }

    public String getQueryId() {
        return queryId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getQueryToken() {
        return queryToken;
    }

    public String getSignal() {
        return signal;
    }

    public Integer getTimeoutSeconds() {
        return timeoutSeconds;
    }
}
