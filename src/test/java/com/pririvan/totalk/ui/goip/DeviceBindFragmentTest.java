package com.pririvan.totalk.ui.goip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.DeviceBindActivity;
import com.pririvan.totalk.qrcode.QrCodeUtils;
import com.pririvan.totalk.testing.DeviceTestBase;
import com.pririvan.totalk.ui.other.CaptureActivity;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.view.SnInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * QR scan on the bind screen: the scan action opens the QR screen, and the code it reads (a
 * device's printed serial, decoded from the camera's YUV frame) fills the four serial boxes; a
 * code that is no serial is refused.
 */
public class DeviceBindFragmentTest extends DeviceTestBase {

    @Test
    public void aScannedSerialFillsTheBoxes() throws Exception {
        signIn("scan1");
        ActivityController<DeviceBindActivity> screen = Robolectric.buildActivity(DeviceBindActivity.class,
                new Intent(app, DeviceBindActivity.class)).setup();
        DeviceBindActivity activity = screen.get();
        shadowOf(activity).clickMenuItem(R.id.action_qr_code);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        String read = scan(AppUtils.createQrCode("AB12-CD34-EF56-GH78", 200, 200));
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", read));
        idle();
        SnInputLayout sn = activity.findViewById(R.id.layout_sn_input);
        assertEquals("AB12-CD34-EF56-GH78", sn.getSn());

        shadowOf(activity).clickMenuItem(R.id.action_qr_code);
        scan = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", "https://example.org"));
        idle();
        assertEquals(app.getString(R.string.scan_qr_code_fail), ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();
    }

    /** What the camera reads off a printed code: the code on a white margin, as a YUV frame. */
    private static String scan(Bitmap code) {
        int w = code.getWidth();
        int h = code.getHeight();
        int margin = 20;
        int width = w + 2 * margin;
        int height = h + 2 * margin;
        int[] printed = new int[w * h];
        code.getPixels(printed, 0, w, 0, 0, w, h);
        int[] frame = new int[width * height];
        Arrays.fill(frame, 0xFFFFFFFF);
        for (int y = 0; y < h; y++) {
            System.arraycopy(printed, y * w, frame, (y + margin) * width + margin, w);
        }
        Bitmap shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        shot.setPixels(frame, 0, width, 0, 0, width, height);
        return QrCodeUtils.decodeQrFromYuv(QrCodeUtils.bitmapToYuv(width, height, shot), width, height).getText();
    }
}
