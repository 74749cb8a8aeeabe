/*
 * Tests QR scanning on the bind screen. Clicking the menu's QR action should start
 * `CaptureActivity`, which the test builds from that intent. `showToTheCamera` fires the preview
 * surface's callbacks, takes the camera `CameraManager` opened, draws a QR code of the serial
 * centred on a white frame of the preview size, and delivers it as one preview frame. Once the
 * capture screen finishes, its result is handed back to the bind screen by hand, and the four
 * boxes should read the serial. A second scan's result is injected directly with a web address,
 * and the bind screen should show the scan-failure toast instead.
 */
package com.pririvan.totalk.ui.goip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.qrcode.QrCodeUtils;
import com.pririvan.totalk.testing.DeviceTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.DeviceBindActivity;
import com.pririvan.totalk.ui.other.CaptureActivity;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.view.SnInputLayout;
import com.pririvan.totalk.zxing.camera.CameraManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * QR scan on the bind screen: the scan action opens the QR screen, which reads a device's printed
 * serial off the camera's preview frame and hands it back to fill the four serial boxes; a code
 * that is no serial is refused.
 */
public class DeviceBindFragmentTest extends DeviceTestBase {

    @Test
    public void aScannedSerialFillsTheBoxes() throws Exception {
        // Uses a signed-in account for the bind screen.
        signIn("scan1");
        // Camera permission is granted in advance, so the capture screen can open the camera
        // without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<DeviceBindActivity> screen = Robolectric.buildActivity(DeviceBindActivity.class,
                new Intent(app, DeviceBindActivity.class)).setup();
        DeviceBindActivity activity = screen.get();
        shadowOf(activity).clickMenuItem(R.id.action_qr_code);
        Intent scan = Screens.started(activity, CaptureActivity.class);
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        // the scan's beep (res/raw/beep.wav), whose length Robolectric's player does not read
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup();
        showToTheCamera(capture.get(), "AB12-CD34-EF56-GH78");
        // `until` keeps polling while the lambda returns null, so this waits for the capture
        // screen to finish after decoding.
        until(() -> capture.get().isFinishing() ? true : null);
        ShadowActivity captured = shadowOf(capture.get());
        // Robolectric does not pass a result between separately built activities, so the capture
        // screen's result code and intent are delivered to the bind screen here.
        shadowOf(activity).receiveResult(scan, captured.getResultCode(), captured.getResultIntent());
        capture.pause().stop().destroy();
        // Runs the bind screen's queued work so the serial is in the boxes before they are read.
        idle();
        SnInputLayout sn = activity.findViewById(R.id.layout_sn_input);
        // `getSn` returns the four groups joined with dashes, the same text that was encoded.
        assertEquals("AB12-CD34-EF56-GH78", sn.getSn());

        shadowOf(activity).clickMenuItem(R.id.action_qr_code);
        scan = Screens.started(activity, CaptureActivity.class);
        // Skips the camera and injects a result under the "result" key that is not a serial, to
        // reach the refusal path.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "https://example.org"));
        idle();
        assertEquals(app.getString(R.string.scan_qr_code_fail), ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();
    }

    /**
     * As a phone does once the preview surface is there: the screen opens the camera, and the
     * camera's next preview frame (NV21, landscape) shows the printed code, on a white card.
     */
    private static void showToTheCamera(CaptureActivity screen, String text) throws Exception {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) screen.findViewById(R.id.preview_view))
                .getFakeSurfaceHolder();
        // Iterates a copy, because `surfaceCreated` may register or remove callbacks while the
        // list is being walked.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            // This is the point where the screen opens the camera; the camera field read next is
            // filled by it.
            callback.surfaceCreated(holder);
        }
        // The opened camera is a private field of the `CameraManager` singleton, so it is read
        // through reflection.
        Field opened = CameraManager.class.getDeclaredField("camera");
        opened.setAccessible(true);
        Camera camera = (Camera) opened.get(CameraManager.getInstance());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code takes half of the preview's shorter side; a 640x480 preview gives 240.
        int side = Math.min(size.width, size.height) / 2;
        Bitmap code = AppUtils.createQrCode(text, side, side);
        // The bitmap's actual size is used below, so placement still works if the code comes out
        // at a size other than `side`.
        int w = code.getWidth();
        int h = code.getHeight();
        int[] printed = new int[w * h];
        code.getPixels(printed, 0, w, 0, 0, w, h);
        int[] pixels = new int[size.width * size.height];
        Arrays.fill(pixels, Color.WHITE);
        // Centres the code; a 240-pixel code in 640x480 starts at left 200 and top 120.
        int left = (size.width - w) / 2;
        int top = (size.height - h) / 2;
        for (int y = 0; y < h; y++) {
            // Copies one row of the code at a time, starting at index (y + top) * width + left in
            // the full frame.
            System.arraycopy(printed, y * w, pixels, (y + top) * size.width + left, w);
        }
        Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        frame.setPixels(pixels, 0, size.width, 0, 0, size.width, size.height);
        // The frame is converted to YUV bytes before delivery, because the preview callback
        // receives raw preview data rather than a bitmap.
        shadowOf(camera).invokePreviewCallback(QrCodeUtils.bitmapToYuv(size.width, size.height, frame));
    }
}
