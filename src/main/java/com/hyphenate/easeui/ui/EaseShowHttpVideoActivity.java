/*
 * Plays a video referenced by a chat message in a full-screen player, and offers a download of it
 * from a long-press bottom sheet. onCreate looks the message up by id and takes the url from one
 * of two places. It uses a stored JSON attribute (which also supplies a description and cover) or
 * the text body. It then checks the url on an io thread: a reachable url goes straight to play(),
 * and otherwise parse() resolves it through UrlUtil, writes the result back into the message and
 * then plays. The download action binds DownloadService, whose binder starts the saved intent and
 * reports through the IDownloadCallback methods; onFinish and onCancel then unbind. mUrl is shared
 * state written by onCreate and parse and read by play and the download action.
 */
package com.hyphenate.easeui.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.R;
import com.hyphenate.easeui.down.DownloadService;
import com.hyphenate.easeui.down.IDownloadCallback;
import com.hyphenate.easeui.modules.interfaces.IParseURl;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.UrlUtil;
import com.hyphenate.easeui.vo.UrlParseVO;
import com.hyphenate.easeui.widget.video.MyStandardVideoController;
import com.hyphenate.easeui.widget.video.MyVideoView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import xyz.doikki.videoplayer.player.VideoView;

public class EaseShowHttpVideoActivity extends AppCompatActivity implements View.OnClickListener, IDownloadCallback {

    /**
     * Intent extra key holding the id used to look the message up in the chat manager.
     */
    public static final String MESSAGE_ID = "message_id";
    private MyVideoView videoView;
    private EMMessage message;
    private BottomSheetDialog bottomSheetDialog;
    /**
     * Address given to the player and to the download service; parse replaces it when the direct
     * check fails.
     */
    private String mUrl;
    private String mDesc;
    private MyStandardVideoController controller;
    /**
     * Handle on the background url check, kept so onDestroy can stop its result from reaching play
     * or parse after the activity is gone.
     */
    private Disposable mCheckDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        //让应用主题内容占用系统状态栏的空间
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);     //去掉透明
        // Lays content out under the status bar; with the transparent status bar colour set below,
        // the video shows behind it.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        //状态栏颜色透明
        window.setStatusBarColor(Color.TRANSPARENT);


        String id = getIntent().getStringExtra(MESSAGE_ID);
        message = EMClient.getInstance().chatManager().getMessage(id);
        // A missing message finishes before setContentView, so videoView stays null for onDestroy.
        if (message == null) {
            finish();
            return;
        }

        setContentView(R.layout.ease_show_http_video_activity);
        videoView = findViewById(R.id.vide_view);

        // Messages flagged em_is_http_url carry a JSON UrlParseVO in em_attr_http_url_data;
        // otherwise the text body itself is the url, and mDesc and cover keep their empty
        // defaults.
        boolean isHttpUrl = message.getBooleanAttribute("em_is_http_url", false);
        String cover = "";
        if (isHttpUrl) {
            String data = message.getStringAttribute("em_attr_http_url_data", "");
            UrlParseVO videoUrl = JSON.parseObject(data, UrlParseVO.class);
            mUrl = videoUrl.getPlayAddr();
            mDesc = videoUrl.getDesc();
            cover = videoUrl.getCover();
        } else {
            EMTextMessageBody textMessageBody = (EMTextMessageBody) message.getBody();
            mUrl = textMessageBody.getMessage();

        }

        TextView viewById = findViewById(R.id.tv_title);
        viewById.setText(mDesc);

        // The sheet is built once here, but the long-press listener that shows it is only
        // installed in play(), so download cannot be offered before playback starts.
        bottomSheetDialog = new BottomSheetDialog(this);
        View inflate = View.inflate(this, R.layout.show_image_bottom_layout, null);
        TextView tv = inflate.findViewById(R.id.download_tv);
        tv.setOnClickListener(this);
        bottomSheetDialog.setContentView(inflate);


        Log.d("tt", "EaseShowHttpVideoActivity, url: " + mUrl);
        controller = new MyStandardVideoController(this);
        controller.addDefaultControlComponent(mDesc,  false);
        videoView.setVideoController(controller);
        // Shows the preparing state while the url check runs; play() resets the state to idle
        // before starting.
        videoView.setPlayState(VideoView.STATE_PREPARING);
        controller.setCoverView(cover);

        // Check in the background whether the url can be played directly; otherwise parse it
        Observable.create((ObservableEmitter<Boolean> emitter) -> {
            // The check runs on the io scheduler set by subscribeOn below, and the result is
            // delivered on the main thread, where play and parse work with views.
            emitter.onNext(UrlUtil.checkIfUrlExists(mUrl));
            emitter.onComplete();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mCheckDisposable = d;
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        Log.d("tt", "EaseShowHttpVideoActivity, url: " + aBoolean);
                        if (aBoolean)
                            play();
                        else
                            parse();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed check is treated like an unreachable url, so both a false
                        // result and an error lead to parse.
                        Log.e("tt", "EaseShowHttpVideoActivity e: " + e);
                        parse();
                    }

                    @Override
                    public void onComplete() {
                    }
                });

    }

    private void parse() {
        // Resolution starts from the decoded message content rather than from mUrl.
        UrlUtil.parse(EaseCommonUtils.decodeMsg(this, message), new IParseURl() {
            @Override
            public void failed() {
                message.setAttribute("em_attr_http_url_data", EMClient.getInstance().getCurrentUser());
                EMClient.getInstance().chatManager().updateMessage(message);
                // Resolution failed, so the player is switched to its error display.
                videoView.onError();
            }

            @Override
            public void success(UrlParseVO videoUrl) {
                // Stores the resolved data on the message as JSON and persists it with
                // updateMessage.
                message.setAttribute("em_attr_http_url_data", JSON.toJSONString(videoUrl));
                EMClient.getInstance().chatManager().updateMessage(message);

                // The play address is preferred; an empty or null one falls back to the download
                // address, e.g. playAddr "" and downAddr "d.mp4" gives "d.mp4".
                mUrl = TextUtils.isEmpty(videoUrl.getPlayAddr()) ? videoUrl.getDownAddr() : videoUrl.getPlayAddr();
                play();

            }
        });
    }

    private void play() {
        // Releasing first clears whatever the player held, so a fresh url can be set and started.
        videoView.release();
        videoView.setCacheEnabled(true);
        videoView.setUrl(mUrl);
        videoView.setPlayState(VideoView.STATE_IDLE);
        videoView.start();




        controller.setLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                bottomSheetDialog.show();
                // Returning false leaves the long click unconsumed, so other handlers can still
                // react to it.
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The player gets the first chance to handle back; the activity closes only when the
        // player does not consume it.
        if (!videoView.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCheckDisposable != null) {
            // Disposing drops a pending check result, so play or parse never runs on a released
            // player.
            mCheckDisposable.dispose();
        }
        try {
            // unbindService throws when no binding is in effect, such as when no download was
            // started or it already unbound; that exception is ignored.
            unbindService(mServiceConnection);
        } catch (Exception e) {

        }
        if (videoView != null) {
            videoView.release();
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.download_tv) {
            // The file name joins message id and time, e.g. id "abc" and time 1700 gives
            // "abc_1700".
            startDownloadService(mUrl, message.getMsgId() +"_"+ message.getMsgTime());
            bottomSheetDialog.dismiss();
        }
    }

    private void startDownloadService(String url, String fileName) {
        mDownIntent = new Intent(this, DownloadService.class);
        mDownIntent.putExtra("file_name",fileName);
        mDownIntent.putExtra("url", url);
        mDownIntent.putExtra("type", "video/mp4");
        mDownIntent.putExtra("folder_name", "ToTalk_Video");
        // The download only begins in onServiceConnected, which is why the intent is kept in
        // mDownIntent rather than passed along here.
        bindService(mDownIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    private Intent mDownIntent;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service;
            // The activity itself is the callback, so progress and results come back to the
            // methods below.
            binder.start(mDownIntent, EaseShowHttpVideoActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    public void onDownloading(boolean success) {

    }

    @Override
    public void onFinish(boolean success, String fileName) {
        // Both branches show the file name and differ only in how long the toast stays.
        if (success) {
            Toast.makeText(this, fileName, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, fileName, Toast.LENGTH_SHORT).show();
        }
        try {
            // Unbinding after the download ends releases the activity's hold on the service; an
            // error from a missing binding is ignored.
            unbindService(mServiceConnection);
        } catch (Exception e) {

        }
    }

    @Override
    public void onStart(String fileName) {

    }

    @Override
    public void onCancel() {
        // Cancelling shows a toast and unbinds the same way a finished download does.
        Toast.makeText(this, "Cancel", Toast.LENGTH_SHORT).show();
        try {
            unbindService(mServiceConnection);
        } catch (Exception e) {

        }
    }
}
