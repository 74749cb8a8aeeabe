/*
 * Builds an OkHttp POST request whose body is a URL-encoded form made from the inherited params.
 * The shorter constructors default headers to null and the default-header flag to true, then defer
 * to BaseRequest.
 */
package com.pririvan.totalk.http;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;

public class FormRequest extends BaseRequest {

    public FormRequest(String url, Map<String, String> params) {
        this(url, params, null, true);
    }

    public FormRequest(String url, Map<String, String> params, Map<String, String> headers) {
        this(url, params, headers, true);
    }

    public FormRequest(String url, Map<String, String> params, Map<String, String> headers, boolean setDefaultHeader) {
        super(url, params, headers, setDefaultHeader);
    }


    /**
     * 添加参数
     *
     * @param params
     */
    private void addParams(FormBody.Builder builder, Map<String, String> params) {
        if ((params != null) && (!params.isEmpty())) {
            for (String key : params.keySet()) {
                // Entries with a null value are left out of the form, and the other keys are added
                // in the map's iteration order.
                if (params.get(key) != null) {
                    builder.add(key, params.get(key));
                }
            }
        }
    }

    @Override
    public Request buildRequest() {
        FormBody.Builder builder = new FormBody.Builder();
        if (null != params && !params.isEmpty()) {
            addParams(builder, params);
        }
        // An absent or empty map still yields a POST, just with an empty form body.
        requestBuilder.post(builder.build());
        return requestBuilder.build();
    }
}
