/*
 * Sends each SDK server request as a POST through a fresh HttpExecutor, after stamping it with
 * shared client fields.
 */
package com.beltanex.sdk.http;

import com.beltanex.sdk.FYRtcEngine;
import com.beltanex.sdk.engine.NetUtil;
import com.beltanex.sdk.engine.SdkConfig;

public class HttpClient {

    /**
     * Built once at class load from device build fields, joined by ";" in the order manufacturer,
     * model, device, release, SDK level.
     */
    public static final String CLIENT_INFO =
            android.os.Build.MANUFACTURER + ";" +
                    android.os.Build.MODEL + ";" +
                    android.os.Build.DEVICE + ";" +
                    android.os.Build.VERSION.RELEASE + ";" +
                    android.os.Build.VERSION.SDK_INT;

    /**
     * Adds common identity and signature fields, replacing any caller fields of the same name. It
     * also replaces any caller timeout with SdkConfig.httpTimeoutMs.
     */
    public static HttpResponse send(HttpRequest req) throws Exception {
        // A new executor per call means no executor state carries over between requests.
        HttpExecutor executor = new HttpExecutor();
        req.addFormParam("appId", SdkConfig.serverHost);
        req.addFormParam("signature", NetUtil.getSignature());
        req.addFormParam("curTime", NetUtil.getServerTime());
        req.addFormParam("clientType", "android");
        req.addFormParam("clientInfo", CLIENT_INFO);
        req.addFormParam("clientVersion", FYRtcEngine.getVersion());
        // HttpRequest.getTimeout later raises any value below 1000 ms to 1000.
        req.setTimeout(SdkConfig.httpTimeoutMs);
        return executor.execute(req);
    }
}
