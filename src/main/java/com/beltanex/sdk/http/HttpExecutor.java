/*
 * Performs one blocking HTTP exchange for an HttpRequest over HttpURLConnection. It opens and
 * configures the connection, copies the headers, writes either a url-encoded or a multipart body,
 * then reads the status and body into an HttpResponse. The connection is disconnected after the
 * response is read, or when the url-encoded body write fails.
 */
package com.beltanex.sdk.http;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpExecutor {
    private boolean followRedirects = true;

    public HttpResponse execute(HttpRequest request) throws IOException {
        // The public entry always uses POST; the GET branch is reached only through the private
        // overload.
        return execute(request, 2);
    }

    // method: 1 = GET, 2 = POST
    private HttpResponse execute(HttpRequest request, int method)
            throws IOException {

        // Firebase Performance wraps the connection so its network timing is recorded; the cast
        // assumes an http or https URL.
        HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument((new URL(request.getUrl())).openConnection());
        // The same value bounds both connect and read; getTimeout never returns less than 1000 ms.
        connection.setConnectTimeout(request.getTimeout());
        connection.setReadTimeout(request.getTimeout());
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(followRedirects);
        connection.setDoInput(true);
        if (method == 1) {
            connection.setRequestMethod("GET");
        } else if (method == 2) {
            connection.setRequestMethod("POST");
        } else {
            throw new IOException("HttpClient Unsupported HTTP request method:"
                    + method);
        }

        // Headers must be set before getOutputStream or getResponseCode connects, since
        // HttpURLConnection rejects request properties after that.
        for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            connection.setRequestProperty(key, value);
        }

        if (method == 2) { // 使用POST提交,设置相关附加属性
            connection.setDoOutput(true);
            if (request.hasFiles()) { // 多媒体表单方式

                MultipartWriter.writeMultipart(connection, request);
            } else { // 普通表单方式

                // URL-encoded form text is ASCII, so getBytes gives one byte per character and the
                // length set below matches.
                byte[] data = request.encodeForm().getBytes();
                connection
                        .setRequestProperty("Content-Type",
                                "application/x-www-form-urlencoded;charset=UTF-8");
                connection.setRequestProperty("Content-Length",
                        Long.toString(data.length));
                // Chunked streaming with 0 lets the connection pick its default chunk size and
                // send the body without buffering it whole.
                connection.setChunkedStreamingMode(0); // 0表示使用默认分块大小
                OutputStream os = new BufferedOutputStream(connection
                        .getOutputStream());
                try {
                    os.write(data);
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    connection.disconnect();
                    throw e;
                }
            }
        }
        HttpResponse response;
        try {
            response = readResponse(connection);
        } finally {
            connection.disconnect();
        }
        return response;
    }

    private HttpResponse readResponse(HttpURLConnection connection)
            throws IOException {
        HttpResponse response = new HttpResponse();
        int responseCode = connection.getResponseCode();
        response.setResponseCode(responseCode);
        byte[] responseBody;
        // Non-2xx bodies come from the error stream, which can be null; readBytes turns that into
        // an empty array.
        if (responseCode >= 200 && responseCode < 300) {
            InputStream is = connection.getInputStream();
            responseBody = readBytes(is);
        } else {
            InputStream is = connection.getErrorStream();
            responseBody = readBytes(is);
        }
        response.setBody(responseBody);
        return response;
    }

    private byte[] readBytes(InputStream is) throws IOException {
        if (is == null) {
            return new byte[0];
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] tmp = new byte[4096];
        int count;
        while ((count = is.read(tmp, 0, tmp.length)) != -1) {
            bos.write(tmp, 0, count);
        }
        bos.flush();
        bos.close();
        return bos.toByteArray();
    }
}
