/*
 * Plays one call recording described by intent extras ("url", "mobile", "appCallId", "start",
 * "expire") and lets the user download it. AudioPlayer posts numbered messages to PlaybackHandler,
 * which drives the seek bar and the two time labels; dragging the bar marks the player cancelled
 * and then seeks when released. A download first asks the server for fees (checkRecordDown),
 * confirms through a dialog if any fee is positive, fetches a link (fetchRecordDownUrl), then
 * binds DownloadService, whose onFinish or onCancel callback resets sIsDownload and unbinds. A
 * native ad is placed in the page and released in onDestroy.
 */
package com.pririvan.totalk.ui.me;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.AdMessageHandler;
import com.pririvan.totalk.ad.InterstitialAd;
import com.pririvan.totalk.ad.LocalNativeAdManager;
import com.pririvan.totalk.audio.AudioPlayer;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.hyphenate.easeui.down.DownloadService;
import com.hyphenate.easeui.down.IDownloadCallback;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @see MyRecordListActivity
 */
public class MyRecordActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, IDownloadCallback {

    private TextView mMobileTv;
    private SeekBar mSeekBar;
    /**
     * Created in onCreate from the "url" extra; each use below checks it for null first.
     */
    private AudioPlayer mPlayer;
    private ImageView mStartImg;
    private TextView mStartTv, mDurationTv;
    private ImageView mVipImg;
    private ImageView mDownImg;
    private TextView mVipTv;
    private Intent mDownIntent;
    /**
     * Set by the completion message or by a drag that ends at the bar's maximum; while set, the
     * next play tap rewinds to the start instead of toggling play and pause.
     */
    private boolean sIsPlayEnd;
    /**
     * True from just before the service bind until onFinish or onCancel; while true, download taps
     * only show a toast.
     */
    private boolean sIsDownload = false;
    /**
     * Call id from the intent, sent with the fee check, the link request and the completion
     * notice.
     */
    private String mAppCallId;
    //Ms in a second
    static final int MS_IN_A_SECOND = 1000;
    //Ms in a minute
    static final int MS_IN_A_MINUTE = 60000;
    //Ms in an hour
    static final int MS_IN_A_HOUR = 3600000;
    //Ms in one day
    static final int MS_IN_A_DAY = 86400000;
    /**
     * Built on the first fee check that reports a positive fee and reused afterwards; its confirm
     * action starts fetching the download link.
     */
    private RecordDownloadDialog mRecordDownloadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_record);
        // Stays up until the handler gets the ready (2) or -28 message, and both of them dismiss
        // it.
        showProgress();
        // The handler holds the activity only weakly, so player messages cannot keep a destroyed
        // activity alive.
        mPlayer = new AudioPlayer(this,
                getIntent().getStringExtra("url"),
                new PlaybackHandler(this));
        initView();
        //Insert native ad
        initNativeAd();

        // Both labels start as " 00:00:00 " until the ready message supplies the real duration.
        mStartTv.setText(getTimeFromLong(0, true));
        mDurationTv.setText(getTimeFromLong(0, false));
        mDownImg.setBackgroundResource(R.drawable.ic_record_download_lock);
        mStartImg.setBackgroundResource(R.drawable.ic_record_play);
        mSeekBar.setOnSeekBarChangeListener(this);
    }

    private void initNativeAd() {//native ad
        FrameLayout frameLayout = findViewById(R.id.ad_layout);
        // The static flag is true only when an ad exists and was placed in the frame; onDestroy
        // checks it to clear and reload the ad.
        LocalNativeAdManager.isShowingDialog = LocalNativeAdManager.hasAd()
                && LocalNativeAdManager.showInFrame(frameLayout, getResources().getColor(R.color.black));
        //Delete the native ad's conversation
        if (LocalNativeAdManager.isShowingDialog) {
            AdMessageHandler.deleteAdConversationForAddress("totalk.address.ad_native");
        }
    }

    private void initView() {
        mSeekBar = findViewById(R.id.seekBar);
        mStartTv = findViewById(R.id.record_play_start_time_tv);
        mDurationTv = findViewById(R.id.record_duration_time_tv);
        mDownImg = findViewById(R.id.record_down_img);
        mStartImg = findViewById(R.id.record_show_img);
        mVipImg = findViewById(R.id.record_vip_img);
        mVipTv = findViewById(R.id.record_join_vip_tv);
        mMobileTv = findViewById(R.id.record_mobile_tv);
        mMobileTv.setTextDirection(View.TEXT_DIRECTION_LTR);
        // The "mobile" extra gets a "+" prefix before formatting; the displayed text is later
        // reused as the start of the download file name.
        String mobile = "+" + getIntent().getStringExtra("mobile");
        mAppCallId = getIntent().getStringExtra("appCallId");
        mMobileTv.setText(AppUtils.formatDisplayName(mobile, mAppCallId));
        TextView startTV = findViewById(R.id.record_start_tv);
        startTV.setText(getIntent().getStringExtra("start"));
        TextView expireTV = findViewById(R.id.record_expire_tv);
        expireTV.setText(getIntent().getStringExtra("expire"));

        findViewById(R.id.record_show_layout).setOnClickListener(this);
        findViewById(R.id.record_down_layout).setOnClickListener(this);
    }

    /**
     * Called from onResume, so the VIP label refreshes when the user returns, for example after
     * the VIP dialog.
     */
    private void setVipTag() {
        //VIP
        if (AppConfig.getInstance().isVip()) {
            mVipImg.setVisibility(View.VISIBLE);
            mVipTv.setText(R.string.vip_down_free);
        } else {
            findViewById(R.id.record_join_vip_layout).setOnClickListener(this);
            mVipImg.setVisibility(View.GONE);
            mVipTv.setText(R.string.join_vip_down_free);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setVipTag();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.record_join_vip_layout://VIP
                VIPDialogFragment.show(getSupportFragmentManager());
                break;
            case R.id.record_show_layout:
                if (mPlayer == null) {
                    AppLogger.debug("MyRecordActivity, mPlayer is null");
                    return;
                }
                // After playback has ended, a tap seeks the player to 0, resets the bar, the start
                // label and the flag, and returns before reaching the play/pause toggle below.
                if (sIsPlayEnd) {
                    mPlayer.seekTo(0);
                    mSeekBar.setProgress(0);
                    mStartTv.setText(getTimeFromLong(0, true));
                    mStartImg.setBackgroundResource(R.drawable.ic_record_pause);
                    sIsPlayEnd = false;
                    return;
                }
                // The icon shows the action the next tap will perform: play while paused, pause
                // while playing.
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    //Pause to play
                    mStartImg.setBackgroundResource(R.drawable.ic_record_play);
                } else {
                    mPlayer.play();
                    //Play to pause
                    mStartImg.setBackgroundResource(R.drawable.ic_record_pause);
                }
                break;
            //DownLoad Start Here.
            case R.id.record_down_layout:
                // Blocks a second download while one is bound and running.
                if (!sIsDownload) {
                    checkRecordDown(mAppCallId);
                } else {
                    ToastUtils.showShort("Don't Repeat Download");
                }
                break;
        }
    }

    /**
     * Pre check down, if will consume money, display dialog
     */
    private void checkRecordDown(String appCallId) {

        // TreeMap keeps the request parameters ordered by key name before they are handed to
        // setSecurityParams.
        TreeMap<String, String> map = new TreeMap<>();
        map.put("accountId", AppConfig.getInstance().getAccountId());
        map.put("appCallId", appCallId);

        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getRecordDownloadCheckUrl())
                .setSecurityParams(map)
                .enqueue(new ResultCallback() {
            @Override
            public void onSuccess(String responseString) {
                try {

                    // Dismissed first so the progress shown in onStart also clears when the JSON
                    // below fails to parse.
                    dismissProgress();
                    JSONObject jsonObject = new JSONObject(responseString);
                    // A missing fee field throws JSONException, which is only logged, so neither
                    // the dialog nor the download starts.
                    String dctFee = jsonObject.getString("dctFee");
                    String ptFee = jsonObject.getString("ptFee");
                    BigDecimal dctFeeAmount = new BigDecimal(dctFee);
                    BigDecimal ptFeeAmount = new BigDecimal(ptFee);

                    // compareTo ignores scale, so "0.00" counts as zero. For example, dctFee "0"
                    // and ptFee "0.5" show the confirm dialog, while "0" and "0.00" go straight to
                    // fetching the link.
                    if (dctFeeAmount.compareTo(new BigDecimal("0")) > 0 || ptFeeAmount.compareTo(new BigDecimal("0")) > 0) {
                        //Show dialog
                        if (mRecordDownloadDialog == null) {
                            mRecordDownloadDialog = new RecordDownloadDialog(MyRecordActivity.this, dctFee, ptFee, () -> fetchAfterConfirm(appCallId));
                        }
                        mRecordDownloadDialog.show();
                    } else {//Fee = 0
                        fetchRecordDownUrl(appCallId);
                    }

                } catch (JSONException e) {
                    AppLogger.error("MyRecordListActivity, fetchRecordUrl e: " + e);
                }

            }

            @Override
            public void onFailure2(ApiResultException e) {
                ToastUtils.showShort(e.getMessage());
                dismissProgress();
            }

            @Override
            public void onStart() {
                showProgress();
            }
        });

    }

    /**
     * Confirm action of the download dialog; it leads to the same link fetch as the free path.
     */
    private void fetchAfterConfirm(String appCallId) {
        fetchRecordDownUrl(appCallId);
    }

    // Download complete
    @Override
    public void onFinish(boolean isSuccess, String msg) {
        if (isSuccess) {
            ToastUtils.showLong(msg);
            downloadedNotify(mAppCallId);
        } else {
            ToastUtils.showShort(msg);
        }
        sIsDownload = false;
        try {
            unbindService(mServiceConnection);
        } catch (Exception e) {
            AppLogger.error("MyRecordActivity, onFinish e: " + e);
        }
    }

    /**
     * Cancelling resets the busy flag and unbinds in the same way as a finished download, but
     * sends no server notice.
     */
    @Override
    public void onCancel() {
        ToastUtils.showShort("Cancel");
        sIsDownload = false;
        try {
            unbindService(mServiceConnection);
        } catch (Exception e) {
            AppLogger.error("MyRecordActivity, onCancel e: " + e);
        }
    }

    @Override
    public void onStart(String file) {

        AppLogger.debug("MyRecordActivity, onStart: " + file);

    }

    @Override
    public void onDownloading(boolean isConnecting) {

        AppLogger.debug("MyRecordActivity, onDownloading isDownloading: " + isConnecting);
    }

    /**
     * Fetch record url
     *
     * @param appCallId call id
     */
    private void fetchRecordDownUrl(String appCallId) {

        // "type" is set to "download"; the other two parameters match the fee check.
        TreeMap<String, String> map = new TreeMap<>();
        map.put("accountId", AppConfig.getInstance().getAccountId());
        map.put("appCallId", appCallId);
        map.put("type", "download");

        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getFetchRecordLinkUrl())
                .setSecurityParams(map)
                .enqueue(new ResultCallback() {
                    @Override
                    public void onSuccess(String responseString) {

                        try {

                            JSONObject jsonObject = new JSONObject(responseString);
                            String url = jsonObject.getString("url");
                            // File name is the displayed number, "-", the "start" extra and
                            // ".mp3", e.g. "+123" and "10:00" give "+123-10:00.mp3".
                            String fileName = mMobileTv.getText().toString() + "-" + getIntent().getStringExtra("start") + ".mp3";
                            AppLogger.debug("fileName: " + fileName);
                            // A JSON error here is only logged, and the progress dialog is still
                            // closed by onRequestEnd.
                            startDownloadService(url, fileName);

                        } catch (JSONException e) {
                            AppLogger.error("MyRecordListActivity, fetchRecordUrl e: " + e);
                        }

                    }

                    @Override
                    public void onFailure2(ApiResultException e) {
                        ToastUtils.showShort(e.getMessage());
                    }

                    @Override
                    public void onRequestEnd() {
                        // Closes the progress dialog opened in onStart.
                        dismissProgress();
                    }

                    @Override
                    public void onStart() {
                        showProgress();
                    }
                });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Formats milliseconds as " HH:mm:ss ", hours capped at 99
     */
    public String getTimeFromLong(int time, boolean isTime) {
        //Hour
        int hours = time / MS_IN_A_HOUR;
        //Left time
        int hoursLongLeft = time % MS_IN_A_DAY % MS_IN_A_HOUR;
        //Minute
        int minutes = hoursLongLeft / MS_IN_A_MINUTE;
        //Left time
        int minutesLongLeft = hoursLongLeft % MS_IN_A_MINUTE;
        //Second
        int seconds = minutesLongLeft / MS_IN_A_SECOND;
        //Left time
        int secondsLongLeft = minutesLongLeft % MS_IN_A_SECOND;
        //Point
        int ms = secondsLongLeft;

        if (secondsLongLeft >= 100) {
            ms = secondsLongLeft / 100;
        }

        // Worked example: 3723456 ms gives hours 1, remainder 123456, minutes 2, remainder 3456,
        // seconds 3, so the result is " 01:02:03 ". Hours of 100 or more print as "99", while
        // minutes and seconds still come from the real remainder.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(" ");
        //Hour
        if (hours >= 100) {
            stringBuilder.append("99");
            stringBuilder.append(":");
        } else if (hours >= 10) {
            stringBuilder.append(hours);
            stringBuilder.append(":");
        } else if (hours >= 0) {
            stringBuilder.append("0");
            stringBuilder.append(hours);
            stringBuilder.append(":");
        }
        //Minute
        if (minutes >= 10) {
            stringBuilder.append(minutes);
            stringBuilder.append(":");
        } else if (minutes >= 0) {
            stringBuilder.append("0");
            stringBuilder.append(minutes);
            stringBuilder.append(":");
        }
        //Second
        if (seconds >= 10) {
            stringBuilder.append(seconds);
        } else if (seconds >= 0) {
            stringBuilder.append("0");
            stringBuilder.append(seconds);
        }

        stringBuilder.append(" ");

        return stringBuilder.toString();
    }

    /**
     * Update play time
     */
    private static class PlaybackHandler extends Handler {
        /**
         * Weak reference so queued messages do not hold the activity after it is destroyed.
         */
        private WeakReference<MyRecordActivity> activityRef;

        PlaybackHandler(MyRecordActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef == null) {
                return;
            }
            MyRecordActivity recordActivity = activityRef.get();
            // Messages are ignored once the activity has been collected or the player is null.
            if (recordActivity != null && recordActivity.mPlayer != null) {

                // Codes as handled here: -28 clears the progress dialog and the end flag; 2
                // carries the duration in ms and sets the bar maximum and duration label; 1
                // carries the current position; 0 marks completion.
                switch (msg.what) {
                    case -28:
                        recordActivity.sIsPlayEnd = false;
                        AppLogger.debug("MyRecordActivity, 错误");

                        recordActivity.dismissProgress();
                        break;
                    case 2:
                        AppLogger.debug("MyRecordActivity, 装备好了");
                        recordActivity.dismissProgress();
                        recordActivity.sIsPlayEnd = false;
                        //Set max
                        recordActivity.mSeekBar.setMax((int) msg.obj);
                        //Set duration
                        recordActivity.mDurationTv.setText(recordActivity.getTimeFromLong((int) msg.obj, false));
                        break;
                    case 1:
                        //Update onProgress
                        AppLogger.debug("MyRecordActivity, 更新的时间: " + ((Integer) msg.obj).intValue());
                        // The position in msg.obj uses the same unit as the maximum set by message
                        // 2, so the bar and the label stay in step.
                        recordActivity.mSeekBar.setProgress((int) msg.obj);
                        recordActivity.mStartTv.setText(recordActivity.getTimeFromLong((int) msg.obj, true));
                        break;
                    case 0:
                        //onCompletion
                        recordActivity.sIsPlayEnd = true;
                        AppLogger.debug("MyRecordActivity, 播放结束");
                        //onComplete
                        recordActivity.mSeekBar.setProgress(recordActivity.mSeekBar.getMax());
                        //Pause to play
                        recordActivity.mStartImg.setBackgroundResource(R.drawable.ic_record_play);
                        // Copying the duration label makes the elapsed label show the full length
                        // at the end.
                        recordActivity.mStartTv.setText(recordActivity.mDurationTv.getText());
                        break;

                    default:
                        break;
                }

            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        AppLogger.debug("MyRecordActivity, onProgressChanged fromUser: " + fromUser + " progress: " + progress);
        // Only user drags update the label here; programmatic progress from message 1 already sets
        // it in the handler.
        if (fromUser) {//Set progress manually
            mStartTv.setText(getTimeFromLong(progress, true));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        AppLogger.debug("MyRecordActivity, onStartTrackingTouch ");
        if (mPlayer != null) {
            // Marks the player cancelled while the thumb is held; onStopTrackingTouch clears this
            // before seeking.
            mPlayer.setCancelled(true);
        }

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        AppLogger.debug("MyRecordActivity, onStopTrackingTouch ");
        // Dropping the thumb at the maximum counts as finished, so the next tap rewinds to the
        // start.
        sIsPlayEnd = (seekBar.getProgress() == seekBar.getMax());
        if (mPlayer != null) {
            mPlayer.setCancelled(false);
            // The bar's progress is in the player's own position units, because its maximum came
            // from the duration message.
            mPlayer.seekTo(seekBar.getProgress());
            // The icon follows the player's actual state after the seek.
            mStartImg.setBackgroundResource(mPlayer.isPlaying() ? R.drawable.ic_record_pause : R.drawable.ic_record_play);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player before unbinding, which may throw if no download is bound, hence the
        // try.
        if (mPlayer != null) {
            mPlayer.release();
        }
        try {
            unbindService(mServiceConnection);
        } catch (Exception e) {
            AppLogger.error("MyRecordActivity, onDestroy e: " + e);
        }
        if(LocalNativeAdManager.isShowingDialog) {//Releasing the native ad after the user leave
            LocalNativeAdManager.clearAndReload();
        }
        // Offers an interstitial on the recording list activity, if that activity is still alive.
        InterstitialAd.showInterstitialIfEligible(AppLifecycleManager.getInstance().findActivity(MyRecordListActivity.class));
    }

    /**
     * Adjusts the music volume with the volume keys while playing
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys change the music stream only while audio is playing. Other keys go on to
        // super.
        if (mPlayer != null && mPlayer.isPlaying()) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // With no AudioManager available, the key goes to the default handling.
            if (am == null) {
                return super.onKeyDown(keyCode, event);
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Download start here... Bind service
     */
    private void startDownloadService(String link, String name) {
        // Kept in a field so onServiceConnected can hand the same intent and its extras to the
        // service.
        mDownIntent = new Intent(MyRecordActivity.this, DownloadService.class);
        mDownIntent.putExtra("file_name", name);
        mDownIntent.putExtra("url", link);
        mDownIntent.putExtra("type", "audio/mpeg");
        mDownIntent.putExtra("folder_name", "ToTalk_Recording");

        // The flag is set before binding so a second tap during binding is already blocked.
        sIsDownload = true;
        bindService(mDownIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // start receives this activity as the IDownloadCallback, so onStart, onDownloading,
            // onFinish and onCancel are called back here.
            DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service;
            binder.start(mDownIntent, MyRecordActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Notify complete down
     */
    private void downloadedNotify(String appCallId) {

        TreeMap<String, String> map = new TreeMap<>();
        map.put("accountId", AppConfig.getInstance().getAccountId());
        map.put("appCallId", appCallId);

        // Sent with a plain ResultCallback, so no code here reacts to its result.
        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getRecordDownloadedNotifyUrl())
                .setSecurityParams(map)
                .enqueue(new ResultCallback());

    }

}
