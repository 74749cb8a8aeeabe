package com.pririvan.totalk.ui.other;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pririvan.totalk.R;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.zxing.camera.CameraManager;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class CaptureTest extends AppTestBase {

    /**
     * The scanner opens the camera once its preview surface is there and decodes the frames it
     * gives: a QR code inside the frame ends the scan with its text as the result.
     */
    @Test
    public void qrCodeInFrameIsReturnedAsResult() throws Exception {
        Screens.signIn(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // a phone on silent: the scan vibrates instead of beeping
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class,
                new Intent(app, CaptureActivity.class)).setup().get();
        SurfaceView preview = scanner.findViewById(R.id.preview_view);
        scanner.surfaceCreated(preview.getHolder());

        Camera camera = camera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        Rect frame = CameraManager.getInstance().getFramingRectInPreview();
        byte[] yuv = frameShowing("SN-000123", size.width, size.height, frame);
        Screens.until(() -> {
            shadowOf(camera).invokePreviewCallback(yuv);
            return scanner.isFinishing();
        });
        ShadowActivity shadow = shadowOf(scanner);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("SN-000123", shadow.getResultIntent().getStringExtra("result"));
    }

    /**
     * A grey NV21 frame as the camera gives it, landscape, showing the code black on white in the
     * middle of the frame rect of the portrait screen (the frame turned a quarter clockwise).
     */
    private static byte[] frameShowing(String text, int width, int height, Rect frame) throws Exception {
        byte[] yuv = new byte[width * height * 3 / 2];
        Arrays.fill(yuv, (byte) 128);
        int side = Math.min(frame.width(), frame.height());
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        int left = frame.left + (frame.width() - side) / 2;
        int top = frame.top + (frame.height() - side) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int codeX = height - 1 - y - left;
                int codeY = x - top;
                if (codeX >= 0 && codeX < side && codeY >= 0 && codeY < side) {
                    yuv[y * width + x] = (byte) (code.get(codeX, codeY) ? 0 : 255);
                }
            }
        }
        return yuv;
    }

    /** The camera that the scanner opened. */
    private static Camera camera() throws ReflectiveOperationException {
        Field field = CameraManager.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(CameraManager.getInstance());
    }
}
