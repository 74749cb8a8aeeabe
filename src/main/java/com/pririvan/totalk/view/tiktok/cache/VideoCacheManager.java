/*
 * One app-wide instance, tied to the application context, fetches the first 512 KiB of each video
 * on a single background thread, so preloads run one at a time in the order they were added.
 * mTasks maps each url to its pending or running task. Adding a url already there does nothing,
 * removing it cancels the task, and the task takes out its own entry when it ends.
 */
package com.pririvan.totalk.view.tiktok.cache;

import android.content.Context;

import com.pririvan.totalk.util.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Preloads the start of the short videos near the one on screen into the cache folder, so they
 * begin at once when paged to. A page leaving the pager cancels its preload.
 */
public class VideoCacheManager {

    /**
     * 512 * 1024 = 524288 bytes, asked for as the range bytes=0-524287.
     */
    private static final int PRELOAD_BYTES = 512 * 1024;
    private static VideoCacheManager sInstance;

    private final File mCacheDir;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Map<String, Future<?>> mTasks = new HashMap<>();

    private VideoCacheManager(Context context) {
        mCacheDir = new File(context.getCacheDir(), "video-cache");
    }

    public static synchronized VideoCacheManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VideoCacheManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public synchronized void addPreloadTask(String url, int position) {
        if (mTasks.containsKey(url)) {
            return;
        }
        mTasks.put(url, mExecutor.submit(() -> preload(url, position)));
    }

    public synchronized void removePreloadTask(String url) {
        Future<?> task = mTasks.remove(url);
        if (task != null) {
            // cancel(true) interrupts a running preload, whose read loop then stops and deletes
            // the partial file; a task that has not yet started never runs.
            task.cancel(true);
        }
    }

    public File getCacheFile(String url) {
        // The file name is the url's hash code in unsigned hex, so 255 gives "ff" and the same url
        // always maps to the same file.
        return new File(mCacheDir, Integer.toHexString(url.hashCode()));
    }

    private void preload(String url, int position) {
        File file = getCacheFile(url);
        if (file.exists()) {
            return;
        }
        mCacheDir.mkdirs();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Range", "bytes=0-" + (PRELOAD_BYTES - 1));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int total = 0;
                int read;
                // The limit is checked before each read, so the file can pass 512 KiB by up to one
                // buffer less a byte, including when the server ignores the range.
                while (total < PRELOAD_BYTES && !Thread.currentThread().isInterrupted()
                        && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                }
            }
            if (Thread.currentThread().isInterrupted()) {
                file.delete();
            }
        } catch (Exception e) {
            AppLog.debug("VideoCacheManager preload " + position + " failed: " + e);
            file.delete();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            synchronized (this) {
                mTasks.remove(url);
            }
        }
    }
}
