/*
 * Runs one file download at a time as an Android service and reports it through a single shared
 * notification. A download starts either through onStartCommand or through a bound client's
 * DownloadBinder.start. Both reach startDownload, which reads the intent extras, creates the
 * target folder and hands the URL to an IDownloadManager along with a FileDownloadCallback. That
 * callback raises and clears the shared isDownloading flag and throttles progress notifications.
 * It copies the finished file with SdCardManager off the main thread and stops the service once
 * the download ends.
 */
package com.hyphenate.easeui.down;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.hyphenate.easeui.R;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public class DownloadService extends Service {

    /**
     * Intent extra keys read by startDownload. FOLDER_NAME is turned into a full path by getPath,
     * and TYPE is kept in mType for the save step.
     */
    public static final String URL = "url";
    public static final String TYPE = "type";
    public static final String FILE_NAME = "file_name";
    public static final String FOLDER_NAME = "folder_name";
    /**
     * Set by each startDownload and read only when the finished file is handed to SdCardManager.
     */
    private String mType;

    /**
     * Every notification posted here uses this one id, so each post replaces the previous one and
     * cancelNotification clears whichever is showing.
     */
    public static final int NOTIFICATION_ID = 102;
    public static final String NOTIFICATION_CHANNEL_ID = "0x66";
    public static final String NOTIFICATION_CHANNEL_NAME = "ToTalk";

    private IDownloadManager mDownManager;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive the single DownloadBinder and start downloads through it,
        // optionally passing their own callback and manager.
        return mDownloadBinder;
    }

    /**
     * True from the callback's onStart until success, error, cancel or onDestroy. While it is set,
     * the binder, onStartCommand and startDownload all refuse a new download.
     */
    private boolean isDownloading;

    private final DownloadBinder mDownloadBinder = new DownloadBinder();

    /**
     * The two shorter start overloads pass null for the missing manager and callback and end in
     * the three-argument form.
     */
    public class DownloadBinder extends Binder {

        public void start(Intent intent) {
            start(intent, (IDownloadCallback) null);
        }

        public void start(Intent intent, IDownloadCallback callback) {
            start(intent, null, callback);
        }

        /**
         * A busy service answers the caller with onFinish(false, ...) instead of starting. With a
         * null callback the rejection is silent and not even logged.
         */
        public void start(Intent intent, IDownloadManager downManager, IDownloadCallback callback) {
            if (!isDownloading) {
                startDownload(intent, downManager, callback);
            } else {
                if (callback != null) {
                    callback.onFinish(false, "Don't Repeat Download");
                    Log.w("tt", "DownloadService Please do not repeat the download.");
                }
            }
        }

    }

    /**
     * Time in milliseconds of the last accepted progress event. Because it starts at 0, the first
     * onProgress call always passes the throttle.
     */
    private long mLastTime;
    /**
     * Last percentage shown. It is -1 until onStart sets it to 0, and it lets onProgress skip a
     * post when the percentage has not changed.
     */
    private int mLastProgress = -1;

    /**
     * Turns IDownloadManager events into service actions. It updates isDownloading and the
     * notification, forwards each event to the optional IDownloadCallback and stops the service
     * when the download ends. The title is the file name from startDownload.
     */
    public class FileDownloadCallback implements IDownloadManager.DownloadCallback {
        private IDownloadCallback callback;
        private String title;
        private Context context;

        private FileDownloadCallback(Context context, String title, IDownloadCallback callback) {
            this.callback = callback;
            this.context = context;
            this.title = title;
        }

        @Override
        public void onStart(String url) {
            Log.w("tt", "FileDownloadCallback onStart:" + url);
            isDownloading = true;
            mLastProgress = 0;
            showStartNotification(title, getString(R.string.start_notification_content));
            if (callback != null) {
                callback.onStart(url);
            }
        }

        @Override
        public void onFinish(File file) {
            Log.w("tt", "FileDownloadCallback onFinish:" + file);
            // The save runs on the io scheduler and its result is delivered on the main thread. An
            // exception thrown by the save, or a null path (which RxJava 2 rejects in onNext),
            // arrives in onError instead of onNext.
            Observable<String> observable = Observable.create(emitter -> {
                SdCardManager sdCardManager = new SdCardManager(context, file.getName(), mType);
                String path = sdCardManager.saveMediaToSdCard(file);
                emitter.onNext(path);
                emitter.onComplete();
            });
            observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<String>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(String path) {
                            // The flag is cleared only after the copy completes, so a new download
                            // stays blocked while the file is still being saved.
                            isDownloading = false;
                            showFinishNotification(file, title);
                            if (callback != null) {
                                callback.onFinish(true, "Download success " + path);
                            }
                            stopService();
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.w("tt", "FileDownloadCallback save onError:" + e.getMessage());
                            isDownloading = false;
                            if (callback != null) {
                                callback.onFinish(false, e.getMessage());
                            }
                            stopService();
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }

        @Override
        public void onProgress(long currentSize, long totalSize) {
            long now = System.currentTimeMillis();
            // Calls that arrive within 200 ms of the last accepted one are dropped, so at most
            // about five progress updates per second reach the notification.
            if (mLastTime + 200 < now) {
                mLastTime = now;
            } else {
                return;
            }
            String process = "";
            // Example: 512 of 1024 bytes gives round(0.5 * 100) = 50. With totalSize 0 the float
            // division yields NaN, which rounds to 0, or Infinity, which rounds to
            // Integer.MAX_VALUE and is then capped to 99.
            int progress = Math.round((currentSize * 1.0f / totalSize) * 100);
            // The progress never shows 100 here; the finish notification marks completion instead.
            progress = progress >= 100 ? 99 : progress;
            if (progress != mLastProgress) {
                mLastProgress = progress;
                // process is empty, so the progress notification shows only the title and the bar.
                showProgressNotification(title, process, progress);
            }
        }

        @Override
        public void onError(Exception ex) {
            Log.w("tt", "FileDownloadCallback onError:" + ex.getMessage());
            isDownloading = false;
            if (callback != null) {
                callback.onFinish(false, ex.getMessage());
            }
            stopService();
        }

        @Override
        public void onCancel() {
            Log.w("tt", "FileDownloadCallback onCancel");
            isDownloading = false;
            cancelNotification();
            if (callback != null) {
                callback.onCancel();
            }
            stopService();
        }

    }

    /**
     * Called before each start notification on Android O and later, where a notification needs a
     * channel. The channel has high importance, vibration on and no sound.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableVibration(true);
        notificationChannel.setSound(null, null);
        getNotificationManager().createNotificationChannel(notificationChannel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and a start while busy is only logged, because a started
        // service has no callback to inform.
        if (intent != null) {
            if (!isDownloading) {
                startDownload(intent, null, null);
            } else {
                Log.w("tt", "DownloadService Please do not repeat the download.");
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The callback may be null, as it is for a started service. A null intent reports
     * "Internal Error". The target folder is created if it is absent.
     */
    public void startDownload(Intent intent, IDownloadManager downManager, IDownloadCallback callback) {
        if (intent == null) {
            Log.d("tt", "startDownload intent is null");
            if (callback != null) {
                callback.onFinish(false, "Internal Error");
            }
            return;
        }
        // Unlike the binder path, a busy service returns here without telling the callback.
        if (isDownloading) {
            Log.w("tt", "PleasEe do not repeat the download.");
            return;
        }
        // URL is the source. FOLDER_NAME becomes a full directory path via getPath. FILE_NAME is
        // the saved name and also the notification title.
        String downloadUrl = intent.getStringExtra(URL);//下载地址
        mType = intent.getStringExtra(TYPE);
        String folderName = getPath(intent.getStringExtra(FOLDER_NAME));//文件目录名称
        String fileName = intent.getStringExtra(FILE_NAME);//文件名称

        File folder = new File(folderName);
        if (!folder.exists()) {
            boolean mkdirs = folder.mkdirs();
            if (!mkdirs) {
                Log.w("tt", "startDownload mkdirs error");
                if (callback != null) {
                    callback.onFinish(false, "Internal Error");
                }
                return;
            }
        }
        // The check above ensures isDownloading is false here, so clients always receive
        // onDownloading(false) before the download begins.
        if (callback != null) {
            callback.onDownloading(isDownloading);
        }
        if (downManager != null) {
            mDownManager = downManager;
        } else {
            mDownManager = DownloadManager.getInstance();
        }

        mDownManager.download(downloadUrl, folderName, fileName, null,
                new FileDownloadCallback(getContext(), fileName, callback));
    }

    /**
     * Returns the app's launcher icon resource for use as the small notification icon, or 0 if the
     * package lookup throws.
     */
    public int getAppVersionIcon() {
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            return packageInfo.applicationInfo.icon;
        } catch (Exception e) {
            Log.e("tt", e.getMessage());
        }
        return 0;
    }

    /**
     * Builds a folder path with a trailing separator. With storage mounted below Android 10,
     * "video" gives <external root>/video/; otherwise it gives <app cache dir>/video/. A null name
     * becomes the segment "null".
     */
    public String getPath(String foldName) {
        String saveLogPath;
        String CACHEDIR = Environment.getExternalStorageDirectory().getPath();
        String NATIVE_CACHEDIR = getCacheDir().getPath();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            saveLogPath = CACHEDIR + File.separator + foldName + File.separator;
        } else {
            saveLogPath = NATIVE_CACHEDIR + File.separator + foldName + File.separator;
        }
        return saveLogPath;
    }

    @Override
    public void onDestroy() {
        Log.w("tt", "DownloadService,  onDestroy");
        cancelNotification();
        isDownloading = false;
        mDownManager = null;
        super.onDestroy();
    }

    private void stopService() {
        stopSelf();
    }

    private void cancelNotification() {
        getNotificationManager().cancel(NOTIFICATION_ID);
    }

    private void showProgressNotification(String title, CharSequence content, int progress) {
        NotificationCompat.Builder builder = buildNotification(title, getAppVersionIcon(), content, progress, 100);
        Notification notification = builder.build();
        // Assigning flags replaces the ones set by the builder, including the ongoing flag from
        // setOngoing. The result alerts only once and cannot be cleared by the user.
        notification.flags = Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_NO_CLEAR;
        notifyNotification(notification);

    }

    private void showStartNotification(String title, CharSequence content) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        NotificationCompat.Builder builder = buildNotification(title, getAppVersionIcon(), content);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setDefaults(Notification.DEFAULT_VIBRATE);
        Notification notification = builder.build();
        notification.flags = Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_NO_CLEAR;
        notifyNotification(notification);
    }

    private void showFinishNotification(File file, String title) {
        try {
            // The progress notification is cancelled first. The replacement keeps only
            // FLAG_AUTO_CANCEL, so unlike the earlier ones the user can dismiss it.
            cancelNotification();
            NotificationCompat.Builder builder = buildNotification(title, getAppVersionIcon(), getString(R.string.down_load_end));
            builder.setAutoCancel(true);
            Notification notification = builder.build();
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notifyNotification(notification);
        } catch (Exception e) {
            Log.e("tt", "showFinishNotification, e: " + e);
        }
    }

    private NotificationCompat.Builder buildNotification(String title, @DrawableRes int icon, CharSequence content) {
        return buildNotification(title, icon, content, -1, -1);
    }

    private NotificationCompat.Builder buildNotification(String title, @DrawableRes int icon, CharSequence content, int progress, int max) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), NOTIFICATION_CHANNEL_ID);
        builder.setSmallIcon(icon);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setOngoing(true);
        // A bar is drawn only when both values are non-negative, so the three-argument overload's
        // -1 leaves it out. The bar is determinate, and showProgressNotification gives it a max of
        // 100.
        if ((progress >= 0) && (max >= 0)) {
            builder.setProgress(max, progress, false);
        }
        return builder;
    }

    private void notifyNotification(Notification notification) {
        getNotificationManager().notify(NOTIFICATION_ID, notification);
    }

    private Context getContext() {
        return DownloadService.this;
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

}
