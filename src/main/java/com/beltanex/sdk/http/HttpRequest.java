/*
 * Describes one request before HttpExecutor sends it: URL, form fields, file attachments, headers
 * and a timeout. Form fields and files sit in HashMaps, so a repeated key replaces the earlier
 * value and the encoded order is not fixed. Headers keep insertion order.
 */
package com.beltanex.sdk.http;

import com.beltanex.sdk.FYRtcEngine;
import com.beltanex.sdk.Logger;

import java.io.File;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class HttpRequest {
    private final String url;
    private HashMap<String, String> formParams;
    private HashMap<String, File> files;
    private final Map<String,String> headers;
    /**
     * Milliseconds; defaults to 10 seconds.
     */
    private int timeout = 10000;


    public HttpRequest(String url) {
        super();
        this.url = url;
        this.formParams = new HashMap<>();
        this.files = new HashMap<>();
        this.headers =
                Collections.synchronizedMap(new LinkedHashMap<String,String>());
        // Every request starts with User-Agent "FySDK/android/" plus the SDK version, e.g.
        // FySDK/android/3.3.3; setUserAgent overwrites it.
        setUserAgent("FySDK/android/" + FYRtcEngine.getVersion());
    }
    
    public void setUserAgent(String value){
        headers.put("User-Agent", value);
    }
    
    public Map<String,String> getHeaders(){
        return headers;
    }

    public int getTimeout() {
        // The clamp is stored back, so setTimeout(500) followed by getTimeout() returns 1000 and
        // leaves timeout at 1000.
        if(timeout < 1000) {   //超时时间至少1秒
            timeout = 1000;
        }
        return timeout;
    }

    public String getUrl() {
        return url;
    }

    public boolean hasFiles() {
        // A non-empty file map makes HttpExecutor send multipart instead of url-encoded form data.
        return files.size() > 0;
    }
    
    public Set<Map.Entry<String,String>> getFormEntries(){
        return formParams.entrySet();
    }

    /**
     * Both key and value are URL-encoded as UTF-8, and a null value becomes empty. For example,
     * {a: "x y", b: null} gives a=x+y&b= in some order. An encoding exception is logged and yields
     * an empty string.
     */
    public String encodeForm(){
        try {
            StringBuilder buffer = new StringBuilder();
            for (Map.Entry<String, String> entry : formParams.entrySet()) {
                if (buffer.length() > 0) {
                    buffer.append("&");
                }
                buffer.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                buffer.append("=");
                String value = entry.getValue();
                if (value == null) {
                   value = "";
                }
                buffer.append(URLEncoder.encode(value, "UTF-8"));
            }
            return buffer.toString();
        } catch (Exception e) {
            Logger.logWarnWithThrowable("HttpRequest toEncodedString error", e);
            return "";
        }
    }

    /**
     * Values are written raw, with a trailing ", " after each pair, e.g. "a=1, b=2, ".
     */
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        Iterator iter = formParams.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            buffer.append(entry.getKey());
            buffer.append("=");
            buffer.append((String)entry.getValue()+", ");
        }
        return buffer.toString();
    }
    

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void addFormParam(String key, String value) {
        formParams.put(key,value);
    }

    public void addFormParam(String key, int value) {
        formParams.put(key, Integer.toString(value));
    }
    
    public void addFormParam(String key, long value) {
        formParams.put(key, Long.toString(value));
    }
    
    public Set<Map.Entry<String,File>> getFileEntries(){
        return files.entrySet();
    }
}
