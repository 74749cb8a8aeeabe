/*
 * Runs a camera preview that scans barcodes and returns the decoded text to the caller,
 * coordinating the camera driver, a decode handler and success feedback. The camera opens only
 * once a preview surface exists: onResume either opens it directly, when the surface survived a
 * pause, or registers this class so that surfaceCreated opens it. initCamera opens the driver and
 * then creates the handler, which calls handleDecode on success; that beeps, vibrates, sets the
 * result and finishes. onPause stops the handler and closes the driver, and onDestroy shuts down
 * the timer and releases the player.
 */
package com.pririvan.totalk.ui.other;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.ToastHelper;
import com.pririvan.totalk.zxing.camera.CameraManager;
import com.pririvan.totalk.qrcode.decode.CaptureActivityHandler;
import com.pririvan.totalk.qrcode.decode.InactivityTimer;
import com.pririvan.totalk.R;
import com.pririvan.totalk.zxing.view.ViewfinderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.Vector;

/**
 * This activity is responsible for opening the camera, receiving the result of QR code recognition, and closing the camera.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Created in initCamera only after the driver opens, and set back to null in onPause so the
     * next resume builds a fresh one.
     */
    private CaptureActivityHandler handler;
    private ViewfinderView viewfinderView;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; onResume reads it to choose between
     * opening the camera now and waiting for the callback.
     */
    private boolean hasSurface;
    /**
     * Reset to null on every onResume and passed unchanged to the handler constructor, together
     * with characterSet.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    /**
     * Built lazily by initBeepSound, left null if the raw resource fails to load, and released in
     * onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Recomputed on every onResume from the ringer mode.
     */
    private boolean playBeep;
    private boolean vibrate;

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    private final MediaPlayer.OnCompletionListener beepListener = mediaPlayer -> mediaPlayer.seekTo(0);

    /**
     * Initialize the beep sound
     */
    private void initBeepSound() {
        // The null check lets repeated onResume calls reuse the already prepared player instead of
        // building a second one.
        if (playBeep && mediaPlayer == null) {
            // Makes the hardware volume keys adjust the music stream, the same stream the player
            // uses.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // The descriptor is closed only after setDataSource has taken it.
                file.close();
                // A fixed 0.10 on both channels, which is 10% of the stream volume.
                final float volume = 0.10f;
                mediaPlayer.setVolume(volume, volume);
                mediaPlayer.prepare();
            } catch (IOException e) {
                // With the player null, playBeepSoundAndVibrate skips the sound; vibration does
                // not depend on it.
                mediaPlayer = null;
            }
        }
    }

    private void playBeepSoundAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) {
                final long vibrateDuration = 200L; // 震动时长
                vibrator.vibrate(vibrateDuration);
            }
        }
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    protected void initView() {
        setContentView(R.layout.qr_camera);
        viewfinderView = findViewById(R.id.viewfinder_view);
        ImageButton backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(v -> finish());
        TextView mPictureTv = findViewById(R.id.gallery_tv);
        // The gallery entry is hidden, so its listener only matters if the view is made visible
        // again.
        mPictureTv.setVisibility(View.GONE);
        mPictureTv.setOnClickListener(v -> openGallery());
    }


    /**
     * The storage request uses code 1001; once storage access is available, the image picker is
     * started with request code 1000.
     */
    public void openGallery() {
        // Android 6.0需要动态申请存储权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1001);
        } else {
            AppUtils.pickImage(this, 1000);
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        // Immersive sticky flags hide the status and navigation bars; a swipe shows them only
        // briefly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        super.onCreate(icicle);
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
        // Initialize the CameraManager
        CameraManager.init(getApplication());
        // Android 6.0需要动态申请相机权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Code 1000 is answered in onRequestPermissionsResult, where a denial ends the
            // activity; initView still runs while the request is pending.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1000);
        }
        initView();
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        // Called even when no handler existed, for example after openDriver failed.
        CameraManager.getInstance().closeDriver();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is interrupted, so each branch first checks
        // its length.
        if (grantResults.length > 0 && requestCode == 1000) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Without the camera, scanning is impossible, so the dialog's button finishes the
                // activity.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.tip)
                        .setMessage(R.string.permission_setting_camera)
                        .setPositiveButton(R.string.ok, (dialog, which) -> finish()).show();
            }
        } else if (grantResults.length > 0 && requestCode == 1001) {
            // A storage denial only informs the user and keeps camera scanning open; a grant
            // continues straight to the picker.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.tip)
                        .setMessage(R.string.permission_setting_photo)
                        .setPositiveButton("确定", null).show();
            } else {
                AppUtils.pickImage(this, 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceView surfaceView = findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists.Therefore surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            // Needed by older platform versions; newer ones set this type automatically.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        decodeFormats = null;
        characterSet = null;
        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Silent and vibrate ringer modes both turn the beep off, while vibrate is set to true
        // regardless.
        if (audioService != null && audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        // Must follow the playBeep decision, because initBeepSound builds the player only when
        // playBeep is true.
        initBeepSound();
        vibrate = true;
    }

    /**
     * A valid barcode has been found, so give an indication of success and show the results.
     */
    public void handleDecode(Result result) {
        inactivityTimer.onActivity();
        playBeepSoundAndVibrate();
        // Both outcomes of returnResult finish the activity.
        returnResult(result.getText());
    }

    protected void returnResult(String mBarCodeStr) {
        // For empty text only a toast is shown and no result is set, so the caller gets
        // RESULT_CANCELED; otherwise the text goes under the key "result" with RESULT_OK.
        if (mBarCodeStr.equals("")) {
            ToastHelper.showResId(R.string.scan_qr_code_fail);
        } else {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("result", mBarCodeStr);
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }


    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            // If opening fails, the method returns before creating a handler, so no decoding runs
            // and the preview stays empty.
            CameraManager.getInstance().openDriver(surfaceHolder);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (handler == null) {
            handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard keeps a repeated surfaceCreated from opening the driver a second time.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    public Handler getHandler() {
        return handler;
    }
}
