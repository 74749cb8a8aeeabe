package com.hyphenate.easeui.down;

/**
 * Caller-side listener for DownloadService. onFinish reports both success and failure, with a
 * message.
 */
public interface IDownloadCallback {

    /**
     * True if the object already downloading, otherwise false
     *
     * @param isDownloading
     */
    void onDownloading(boolean isDownloading);

    void onCancel();

    void onStart(String path);

    void onFinish(boolean isSuccess, String msg);
}
