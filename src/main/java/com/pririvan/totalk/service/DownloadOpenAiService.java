/*
 * Started service that sends a text prompt to a completions endpoint while it shows a foreground
 * notification. onStartCommand passes the intent's desc extra to startCompletionRequest, which
 * seeds the shared completion text in OpenAiVM, raises its requesting flag and calls fetchOpenApi.
 * The request runs on an IO thread, and each answer is appended to the completion text. A finish
 * reason of "length" sends the accumulated text again. Any other finish reason, an HTTP failure,
 * an empty answer or an error stops the notification and the service and clears the flag, and that
 * flag blocks overlapping requests.
 */
package com.pririvan.totalk.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.section.me.viewmodels.OpenAiVM;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.vo.ChatAiCompletionVO;
import com.pririvan.totalk.vo.ChoicesVO;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.ObservableEmitter;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class DownloadOpenAiService extends Service {

    /**
     * An existing channel keeps its settings when created again, so changes in
     * createNotificationChannel only apply under a new id.
     */
    public static final String CHANNEL_ID = "0x67";
    public static final String APP_TITLE = "ToTalk";
    public static final String EXTRA_DESC = "desc";
    public static final int FOREGROUND_NOTIFICATION_ID = 103;
    /**
     * Taken from the app-wide ViewModel provider, so the completion text and requesting flag are
     * the same ones the UI observes.
     */
    OpenAiVM openAiVM = App.instance().getAppViewModelProvider().get(OpenAiVM.class);

    private String description;

    private NotificationCompat.Builder createNotification(String title, @DrawableRes int smallIconRes, CharSequence desc) {
        // Passing -1 for progress and max keeps the progress bar off, since buildNotification sets
        // one only when both are non-negative.
        return buildNotification(title, smallIconRes, desc, -1, -1);
    }

    private void stopForegroundNotification() {
        // Removes the notification together with the foreground state and then stops the service,
        // so every path that finishes a request also ends the service.
        stopForeground(true);
        finishService();
    }

    private NotificationCompat.Builder buildNotification(String title, @DrawableRes int smallIconRes, CharSequence desc, int progress, int max) {
        NotificationCompat.Builder ret = new NotificationCompat.Builder(getServiceContext(), CHANNEL_ID);
        ret.setSmallIcon(smallIconRes);
        ret.setContentTitle(title);
        ret.setContentText(desc);
        ret.setOngoing(true);
        if (progress >= 0 && max >= 0) {
            ret.setProgress(max, progress, false);
        }
        return ret;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        NotificationChannel channel;
        channel = new NotificationChannel(CHANNEL_ID, APP_TITLE,
                NotificationManager.IMPORTANCE_HIGH);

        channel.enableVibration(true);
        channel.setSound(null, null);
        getNotificationManager().createNotificationChannel(channel);
    }

    private void fetchOpenApi(String desc) {
        AppLogger.warn("fetchOpenApi desc: " + desc);
        showRequestingNotification();

        // A new client is built for each call, including each "length" follow-up, with 60-second
        // connect, read and write timeouts.
        OkHttpClient client = new OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).connectTimeout(60, TimeUnit.SECONDS).build();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("model", "text-davinci-002");
        jsonObject.put("prompt", desc);
        jsonObject.put("max_tokens", 100);
        jsonObject.put("temperature", 1);
        jsonObject.put("n", 1);

        Request request = new Request.Builder()
                .url(getSharedPreferences("common_config", MODE_PRIVATE).getString("openai_domain", "https://api.openai.com") + "/v1/completions")
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + "YOUR_OPENAI_API_KEY")
                .post(RequestBody.create(MediaType.parse("application/json"), jsonObject.toJSONString()))
                .build();

        // The blocking call runs on the IO scheduler and results arrive on the main thread, where
        // LiveData setValue is allowed; the emitter receives at most one finish reason.
        Observable.<String>create(emitter -> executeCompletionRequest(client, request, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(String str) {
                        // "length" means the answer was cut off, so ask again for the rest
                        if (TextUtils.equals("length", str)) {
                            // The whole accumulated completion, prompt included, becomes the next
                            // prompt; the requesting notification is shown again and the flag
                            // stays true.
                            fetchOpenApi(openAiVM.getCompletion().getValue().toString());
                        } else {
                            openAiVM.isCompletionRequest().setValue(false);
                            stopForegroundNotification();
                        }
                    }

                    @Override
                    public void onError(Throwable th) {
                        // Reached when the request throws, for example on a network timeout, a
                        // missing body or JSON that fastjson cannot parse; the notification and
                        // service are stopped and the flag is cleared.
                        AppLogger.debug("DownloadOpenAiService onError: " + th);
                        stopForegroundNotification();
                        openAiVM.isCompletionRequest().setValue(false);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void executeCompletionRequest(OkHttpClient okHttpClient, Request request, ObservableEmitter<String> emitter) throws Exception {
        Response execute = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
        // On an HTTP failure nothing is emitted and the emitter is never completed, so the
        // observer is not called. Cleanup therefore happens here, with postValue because this runs
        // on the IO thread.
        if (!execute.isSuccessful()) {
            AppLogger.warn("Response e: " + execute);
            execute.close();
            stopForegroundNotification();
            openAiVM.isCompletionRequest().postValue(false);
        } else {
            String trim = execute.body().string().trim();
            AppLogger.debug("completion output : " + trim);

            ChatAiCompletionVO parseObject = JSON.parseObject(trim, ChatAiCompletionVO.class);
            // An answer with no choices ends the request here without emitting or completing, the
            // same way as a failed response.
            if (parseObject.getChoices() == null || parseObject.getChoices().size() == 0) {
                stopForegroundNotification();
                openAiVM.isCompletionRequest().postValue(false);
                return;
            }
            if (parseObject.getChoices() != null
                    && parseObject.getChoices().size() != 0) {
                StringBuilder value = openAiVM.getCompletion().getValue();
                if (value == null) value = new StringBuilder();
                // The same StringBuilder is appended in place and posted, so the text grows across
                // follow-ups: a description "Hi" seeds "Hi ", and an answer "there" makes it "Hi
                // there". Only the first choice is used, matching n = 1.
                openAiVM.getCompletion().postValue(value.append(parseObject.getChoices().get(0).getText()));

                // The finish reason drives onNext: "length" asks for more, and anything else ends
                // the request.
                emitter.onNext(parseObject.getChoices().get(0).getFinish_reason());
            }
            emitter.onComplete();
        }
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private boolean isCompletionRequesting() {
        return Boolean.TRUE.equals(openAiVM.isCompletionRequest().getValue());
    }

    private void showForeground(Notification notification) {
        startForeground(FOREGROUND_NOTIFICATION_ID, notification);
    }

    /**
     * Leaves the foreground state, then shows an auto-cancel completion notification in the
     * foreground under the same id; any exception is logged.
     */
    private void showFinishNotification() {
        try {
            stopForegroundNotification();

            NotificationCompat.Builder notification = createNotification(APP_TITLE, getNotificationIcon(), getString(R.string.down_load_end));
            notification.setAutoCancel(true);

            Notification n = notification.build();
            // Assigning flags replaces those the builder set, so FLAG_AUTO_CANCEL is the only flag
            // left on this notification.
            n.flags = Notification.FLAG_AUTO_CANCEL;
            showForeground(n);
        } catch (Exception e) {
            Log.e("tt", "showFinishNotification, e: " + e);
        }
    }

    private void showRequestingNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        NotificationCompat.Builder notification = createNotification(APP_TITLE, getNotificationIcon(), getString(R.string.article_requesting));
        notification.setPriority(4);
        notification.setDefaults(Notification.DEFAULT_VIBRATE);
        Notification n = notification.build();
        // This assignment replaces all flags from the builder, including the ongoing flag from
        // setOngoing, so the notification cannot be cleared and alerts only once when it is posted
        // again for a follow-up.
        n.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONLY_ALERT_ONCE;
        showForeground(n);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start commands.
        return null;
    }

    private void finishService() {
        stopSelf();
    }

    public int getNotificationIcon() {
        try {
            ApplicationInfo appInfo = getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo;
            return appInfo.icon;
        } catch (Exception e) {
            Log.e("tt", e.getMessage());
            return 0;
        }
    }

    public void startCompletionRequest(Intent intent) {
        description = intent.getStringExtra(EXTRA_DESC);
        // Seeds the completion with the description plus one space so that answers follow the
        // prompt text; a missing extra gives "null ".
        StringBuilder text = new StringBuilder().append(description).append(" ");
        openAiVM.getCompletion().setValue(text);
        // The flag is raised before the request starts, so onStartCommand refuses a second request
        // until the flag is cleared.
        openAiVM.isCompletionRequest().setValue(true);
        fetchOpenApi(description);
    }

    @Override
    public void onDestroy() {
        Log.w("tt", "DownloadService,  onDestroy");
        // Cleans up even when the service is destroyed mid-request, so the flag does not stay true
        // and block later requests.
        stopForegroundNotification();
        openAiVM.isCompletionRequest().setValue(false);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as the system delivers when it restarts a sticky service, is ignored; a
        // start that arrives while a request is running is only logged.
        if (intent != null) {
            if (!isCompletionRequesting()) {
                startCompletionRequest(intent);
            } else {
                Log.w("tt", "DownloadOpenAiService Please do not repeat the download.");
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Context getServiceContext() {
        return this;
    }
}
