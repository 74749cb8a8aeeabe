package standin.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;

/**
 * The backend's reply envelope {resultCode, resultMsg, result}; "0" is success.
 */
public final class Reply {

    private final int status;
    private final String contentType;
    private final byte[] body;

    private Reply(int status, String contentType, String body) {
        this(status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static Reply ok(Object result) {
        return envelope("0", "success", result);
    }

    public static Reply fail(String resultCode, String resultMsg) {
        return envelope(resultCode, resultMsg, null);
    }

    static Reply notFound(String path) {
        return new Reply(404, "application/json", envelope("404", "no route " + path, null).body);
    }

    /** A page or file that is not JSON (an html page, an image). */
    public static Reply raw(String contentType, String body) {
        return new Reply(200, contentType, body);
    }

    /** A file's bytes (a call recording). */
    public static Reply file(String contentType, byte[] body) {
        return new Reply(200, contentType, body);
    }

    private static Reply envelope(String code, String msg, Object result) {
        JSONObject jo = new JSONObject(true);
        jo.put("resultCode", code);
        jo.put("resultMsg", msg);
        jo.put("result", result);
        return new Reply(200, "application/json", JSON.toJSONString(jo, SerializerFeature.WriteMapNullValue));
    }

    int status() {
        return status;
    }

    String contentType() {
        return contentType;
    }

    public String body() {
        return new String(body, StandardCharsets.UTF_8);
    }

    byte[] bytes() {
        return body;
    }
}
