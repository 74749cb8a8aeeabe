/*
 * Builds a request's full address as the endpoint URL, then the path, then the query string from
 * getUrlParamsString.
 */
package ly.persona.sdk;

import androidx.annotation.NonNull;

class UrlRequest extends ApiRequest {

    private Endpoint config;

    UrlRequest(@NonNull Endpoint config, String url) {
        this.config = config;
        setUrl(url);
    }

    final String buildUrl() {
        return config.getUrl() + getUrl() + getUrlParamsString();
    }
}
