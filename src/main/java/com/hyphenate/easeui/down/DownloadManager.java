/*
 * Runs HTTP downloads with a shared OkHttp client and keeps only the latest call: starting a new
 * download swaps it into the call field and cancels the one before. Each download reads its
 * response on its own thread into saveDir/fileName. Every callback is posted to the main thread,
 * so callbacks arrive in posting order: start, then progress per chunk, then finish, cancel or
 * error.
 */
package com.hyphenate.easeui.down;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one file at a time over HTTP into a folder, telling the callback (on the main thread)
 * of its start, progress, end, failure or cancellation.
 */
public class DownloadManager implements IDownloadManager {

    private static final DownloadManager INSTANCE = new DownloadManager();

    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Call call;

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    @Override
    public void download(String url, String saveDir, String fileName, @Nullable Map<String, String> params,
                         DownloadCallback callback) {
        Request.Builder request = new Request.Builder().url(url);
        if (params != null) {
            for (Map.Entry<String, String> header : params.entrySet()) {
                // The params map is sent as request headers, not as query parameters.
                request.addHeader(header.getKey(), header.getValue());
            }
        }
        Call current = client.newCall(request.build());
        Call previous;
        // The swap is locked so that two concurrent downloads cannot both take the same previous
        // call; the cancel itself runs outside the lock.
        synchronized (this) {
            previous = call;
            call = current;
        }
        if (previous != null) {
            previous.cancel();
        }
        mainHandler.post(() -> callback.onStart(url));
        new Thread(() -> {
            File file = new File(saveDir, fileName);
            try (Response response = current.execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    // A non-success status or a missing body goes down the same catch path as a
                    // network failure.
                    throw new IOException("HTTP " + response.code());
                }
                // OkHttp reports -1 when the length is unknown, and that -1 reaches onProgress as
                // the total.
                long total = body.contentLength();
                long done = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, read);
                        done += read;
                        // Copied into a new local on each pass because the lambda needs an
                        // effectively final value, while done keeps growing; each pass adds at
                        // most 8192 bytes.
                        long progress = done;
                        mainHandler.post(() -> callback.onProgress(progress, total));
                    }
                }
                mainHandler.post(() -> callback.onFinish(file));
            } catch (IOException e) {
                // Removes any partly written file, whether the failure was a cancellation or an
                // error.
                file.delete();
                // Cancelling the call makes execute or the stream read throw; isCanceled tells
                // that apart from a real failure, so a download replaced by a newer one gets
                // onCancel.
                if (current.isCanceled()) {
                    mainHandler.post(callback::onCancel);
                } else {
                    mainHandler.post(() -> callback.onError(e));
                }
            }
        }, "download").start();
    }

    @Override
    public void cancel() {
        Call current = call;
        if (current != null) {
            current.cancel();
        }
    }
}
