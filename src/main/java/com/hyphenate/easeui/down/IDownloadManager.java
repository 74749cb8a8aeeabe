/*
 * Contract for a downloader. download fetches a URL into saveDir under fileName, with optional
 * request parameters, and reports start, progress, the saved File, errors or cancellation through
 * DownloadCallback, which DownloadService implements.
 */
package com.hyphenate.easeui.down;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.Serializable;
import java.util.Map;

public interface IDownloadManager {

    void download(String url, String saveDir, String fileName, @Nullable Map<String, String> params, DownloadCallback callback);

    void cancel();

    public interface DownloadCallback extends Serializable {
        void onStart(String url);

        void onFinish(File file);

        void onProgress(long current, long total);

        void onError(Exception ex);

        void onCancel();
    }
}
