/*
 * Holds an HTTP status code and the response body decoded to text, and parses that text into a
 * ResultVO.
 */
package com.beltanex.sdk.http;

import com.beltanex.sdk.Logger;
import com.beltanex.sdk.vo.ResultVO;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public class HttpResponse {
    private int responseCode;
    private String body;

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("[responseCode=");
        buffer.append(this.responseCode);
        buffer.append(", responseBody=");
        buffer.append(this.body);
        buffer.append("]");
        return buffer.toString();
    }
    /**
     * Decodes the bytes as UTF-8 and drops a leading byte order mark so JSON parsing sees the
     * first real character. Null data gives null, and an unsupported encoding gives an empty
     * string.
     */
    private String decodeBody(byte[] data) {
        try {
            String body = null;
            if(data != null)
                body = new String(data, "UTF-8");
            if (body != null && body.startsWith("\uFEFF"))
                body = body.substring(1);
            return body;
        } catch (UnsupportedEncodingException e) {
            Logger.logWarnWithThrowable(e.getMessage(), e);
        }
        return "";
    }

    public void setBody(byte[] body) {
        this.body = decodeBody(body);
    }

    public ResultVO parseResult()
            throws JSONException {
        // A JSONException from ResultVO.fromJson propagates to the caller.
        return ResultVO.fromJson(body);
    }
}
