/*
 * Registers a ContentObserver on the external images collection. On each change it reads the
 * newest picture by date added and reports it to the listener when it is at most ten seconds old,
 * has a path containing "screenshot" in any case, and differs from the last path reported.
 * startListening and stopListening pair up around one observer.
 */
package com.pririvan.totalk.chat.section;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.Locale;

/**
 * Tells when the user takes a screenshot: watches the pictures that are added to the media store
 * and reports those whose path names a screenshot.
 */
public class ScreenShotListenManager {
    /** A picture added longer ago than this is not a new screenshot. */
    private static final long MAX_AGE_SECONDS = 10;

    public interface OnScreenShotListener {
        void onShot(String filePath);
    }

    private static ScreenShotListenManager instance;
    private final Context context;
    private OnScreenShotListener listener;
    private ContentObserver observer;
    private String lastPath;

    /**
     * The application context is kept so that the long-lived singleton does not hold on to an
     * activity.
     */
    private ScreenShotListenManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ScreenShotListenManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenShotListenManager(context);
        }
        return instance;
    }

    public void setOnScreenShotListener(OnScreenShotListener listener) {
        this.listener = listener;
    }

    public void startListening() {
        // A second start does not register a second observer.
        if (observer != null) {
            return;
        }
        // The handler on the main looper makes onChange, the query and the listener call all run
        // on the main thread.
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                checkNewPicture();
            }
        };
        // notifyForDescendants is true, so changes to any single picture's URI under the
        // collection also arrive.
        context.getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    public void stopListening() {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    private void checkNewPicture() {
        String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};
        // Sorting by DATE_ADDED descending puts the newest picture first. Only that first row is
        // read, and try-with-resources closes the cursor.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String path = cursor.getString(0);
            long addedSeconds = cursor.getLong(1);
            // DATE_ADDED is in seconds, so the clock is converted from milliseconds. For example,
            // a picture added at 1000 s is new at 1008 s (8 ≤ 10) but not at 1011 s.
            boolean isNew = System.currentTimeMillis() / 1000 - addedSeconds <= MAX_AGE_SECONDS;
            // Comparing with lastPath keeps one picture from being reported twice when more than
            // one change arrives for it.
            if (path != null && isNew && !path.equals(lastPath)
                    && path.toLowerCase(Locale.ROOT).contains("screenshot")) {
                lastPath = path;
                if (listener != null) {
                    listener.onShot(path);
                }
            }
        } catch (SecurityException e) {
            // the pictures may not be read: no screenshot is told
        }
    }
}
