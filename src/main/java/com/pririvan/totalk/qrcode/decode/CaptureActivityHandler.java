/*
 * Drives a barcode scan for CaptureActivity between the main thread and a "QrDecode" worker
 * thread. The constructor sets the decode hints, starts the worker and the preview, then requests
 * the first frame and a focus round. Each frame is decoded on the worker, which posts success or
 * failure back to this main-thread handler; a failure asks for the next frame, so decoding loops
 * until a code is found. The running flag shared by both sides stops the loop after the first
 * result or after quitSynchronously.
 */
package com.pririvan.totalk.qrcode.decode;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.pririvan.totalk.ui.other.CaptureActivity;
import com.pririvan.totalk.zxing.camera.CameraManager;
import com.pririvan.totalk.zxing.camera.PlanarYUVLuminanceSource;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * Runs the scan of CaptureActivity: asks the camera for preview frames and focus rounds, decodes
 * each frame on a worker thread, and hands the first code found to the activity.
 */
public final class CaptureActivityHandler extends Handler {

    static final int MSG_AUTO_FOCUS = 1;
    static final int MSG_DECODE = 2;
    static final int MSG_DECODE_SUCCEEDED = 3;
    static final int MSG_DECODE_FAILED = 4;
    static final int MSG_QUIT = 5;

    private final CaptureActivity activity;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private final MultiFormatReader reader = new MultiFormatReader();
    private boolean running;

    public CaptureActivityHandler(CaptureActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        super(Looper.getMainLooper());
        this.activity = activity;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // A null or empty format list adds no format hint, so the reader is not limited to chosen
        // formats.
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        // Hints are set once here; decodeWithState below reuses them for every frame.
        reader.setHints(hints);

        decodeThread = new HandlerThread("QrDecode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Runs on the worker thread, so the heavy decode never blocks the main thread.
                if (msg.what == MSG_DECODE) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                } else if (msg.what == MSG_QUIT) {
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        // Ending this looper lets the worker thread finish, which
                        // quitSynchronously waits for.
                        looper.quit();
                    }
                }
            }
        };

        running = true;
        CameraManager cameraManager = CameraManager.getInstance();
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    private void decode(byte[] data, int width, int height) {
        Result result = null;
        // The preview is landscape, the screen portrait (CameraManager's framing rect in preview is
        // in portrait coordinates): the frame's luminance is turned a quarter to the right first.
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Only the first width*height bytes are read. For width 4 and height 3, source
                // pixel (x=0, y=0) lands at index 0*3+3-0-1 = 2, the end of the first rotated row,
                // which is 3 bytes long.
                rotated[x * height + height - y - 1] = data[x + y * width];
            }
        }
        try {
            // Width and height are passed swapped because the rotated frame is height wide and
            // width tall.
            PlanarYUVLuminanceSource source = CameraManager.getInstance().buildLuminanceSource(rotated, height, width);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException e) {
            // No code in this frame.
        } finally {
            // The reader is reset after every frame, found or not, so no state carries into the
            // next one.
            reader.reset();
        }
        if (result != null) {
            Message.obtain(this, MSG_DECODE_SUCCEEDED, result).sendToTarget();
        } else {
            Message.obtain(this, MSG_DECODE_FAILED).sendToTarget();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // After a result or quitSynchronously, messages still arriving from the camera or the
        // worker are dropped here.
        if (!running) {
            return;
        }
        switch (msg.what) {
            case MSG_AUTO_FOCUS:
                // Requesting focus again on each arrival keeps focus rounds repeating while the
                // scan runs.
                CameraManager.getInstance().requestAutoFocus(this, MSG_AUTO_FOCUS);
                break;
            case MSG_DECODE_SUCCEEDED:
                // Cleared before handing over, so a later frame's result cannot reach the activity
                // twice.
                running = false;
                activity.handleDecode((Result) msg.obj);
                break;
            case MSG_DECODE_FAILED:
                CameraManager.getInstance().requestPreviewFrame(decodeHandler, MSG_DECODE);
                break;
            default:
                break;
        }
    }

    private void restartPreviewAndDecode() {
        CameraManager cameraManager = CameraManager.getInstance();
        cameraManager.requestPreviewFrame(decodeHandler, MSG_DECODE);
        cameraManager.requestAutoFocus(this, MSG_AUTO_FOCUS);
        activity.drawViewfinder();
    }

    /**
     * Stops the preview and the decoding, and waits for the decode thread to end.
     */
    public void quitSynchronously() {
        // Cleared first so that anything the worker posts from now on is ignored by handleMessage.
        running = false;
        CameraManager.getInstance().stopPreview();
        Message.obtain(decodeHandler, MSG_QUIT).sendToTarget();
        try {
            // Waits at most 500 ms so the main thread is not held by a slow decode; the removals
            // below then drop queued results.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        removeMessages(MSG_DECODE_SUCCEEDED);
        removeMessages(MSG_DECODE_FAILED);
        removeMessages(MSG_AUTO_FOCUS);
    }
}
