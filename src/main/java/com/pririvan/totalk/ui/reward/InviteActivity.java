/*
 * Shows the user's invite code as text and as a QR code, and lets them copy it, save a rendered QR
 * page to the gallery, or open the friend-invite screen. onCreate takes the code from AppConfig,
 * or falls back to requestExtraInfo and loadInviteUrl, and separately asks the server for an
 * invitation number whose reply replaces the code. Each source ends in QrCodeTask, which builds
 * the bitmap off the main thread and then fills both the visible image and the off-screen
 * qrCodeView that saveQrCode captures. inviteUrl is the state shared by the copy button and the
 * fallbacks.
 */
package com.pririvan.totalk.ui.reward;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pririvan.totalk.App;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.ClipboardAssistance;
import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.util.ToastHelper;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.view.HorizontalView;
import com.pririvan.totalk.vo.ExtraVO;
import com.google.zxing.WriterException;

import java.lang.ref.WeakReference;
import java.util.TreeMap;

public class InviteActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code used when InviteFriendActivity is started for a result.
     */
    public static int REQUEST_INVITE_FRIEND = 100;
    /**
     * Stays empty until a source supplies a code. The fallback paths only write it while it is
     * still empty, but a non-empty server reply always overwrites it.
     */
    private String inviteUrl;
    private ImageView qrCodeImage;
    private TextView qrCodeTextView;
    private RelativeLayout qrCodeCopyLayout;
    private HorizontalView inviteView;
    /**
     * Page inflated from qrcode_page once a QR bitmap exists. It stays null when no bitmap was
     * made, which turns saveQrCode into a no-op.
     */
    private View qrCodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        Button saveBtn = findViewById(R.id.save_btn);
        qrCodeImage = findViewById(R.id.qr_code_img);
        qrCodeTextView = findViewById(R.id.qr_code_tv);
        qrCodeCopyLayout = findViewById(R.id.qr_code_copy_layout);

        saveBtn.setOnClickListener(this);
        qrCodeCopyLayout.setOnClickListener(this);
        // A cached code is drawn right away, and only an empty one triggers the extra-info fetch.
        inviteUrl = AppConfig.getInstance().getInviteCode();
        if (!TextUtils.isEmpty(inviteUrl)) {
            qrCodeTextView.setText(inviteUrl);
            new QrCodeTask(this).execute(inviteUrl);
        } else {
            requestExtraInfo();
        }

        inviteView = findViewById(R.id.hv_my_invite);
        inviteView.setOnClickListener(this);
        // Runs whether or not a cached code was found, so the server number can replace it.
        loadInviteInfo();
    }

    private void loadInviteInfo() {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        ApiHelper.newRequestBuilder().setUrl(ApiUrls.getInvitationNumberUrl())
                .setSecurityParams(params)
                .enqueue(new InviteUrlCallback());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the permission dialog is dismissed, leads to neither a
        // toast nor a save.
        if (grantResults.length > 0) {
            // Matches the request code that onClick passes to requestPermissions for the save
            // button.
            if (requestCode == 0x3EA) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ToastHelper.showResId(R.string.save_failed);
                } else {
                    saveQrCode();
                }
            }
        }
    }

    private void saveQrCode() {
        // Returns quietly, without a toast, when no QR bitmap has been generated yet or the
        // default image is showing.
        if (qrCodeView == null) {
            return;
        }
        // Captures at full screen width with a fixed dimen height, so on a 1080-pixel-wide screen
        // the saved image is 1080 wide whatever the page's own size.
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDimensionPixelSize(R.dimen.default_save_qr_code__height);
        Bitmap bitmap = AppUtils.captureView(qrCodeView, width, height);
        if (AppUtils.saveImageToGallery(this, bitmap)) {
            ToastHelper.showResId(R.string.save_success);
        } else {
            ToastHelper.showResId(R.string.save_failed);
        }
    }

    public void requestExtraInfo() {
        ApiHelper.fetchExtra(new ObjectHttpCallback<ExtraVO>(ExtraVO.class) {
            @Override
            public void onBodyParsed(ExtraVO result) {
                // Checked again because the invitation-number reply may already have filled
                // inviteUrl, and that value is then left alone.
                if (TextUtils.isEmpty(inviteUrl)) {
                    loadInviteUrl();
                }
            }

            @Override
            public void onFailure2(ApiResultException e) {
                // Falls back to the default image only when no code has arrived by another path.
                if (TextUtils.isEmpty(inviteUrl)) {
                    showDefaultQrCode();
                }
            }
        });
    }

    final void loadInviteUrl() {
        // Reads the config again after the extra info was parsed, rather than using the parsed
        // result object.
        inviteUrl = AppConfig.getInstance().getInviteCode();
        if (!TextUtils.isEmpty(inviteUrl)) {
            qrCodeTextView.setText(inviteUrl);
            new QrCodeTask(this).execute(inviteUrl);
        } else {
            showDefaultQrCode();
        }
    }

    public void showDefaultQrCode() {
        // The default picture replaces the QR, and the copy row is hidden since there is no code
        // to copy.
        qrCodeImage.setImageResource(R.drawable.default_code_img);
        qrCodeCopyLayout.setVisibility(View.GONE);
    }

    /**
     * Holds the activity only weakly, so a running task does not keep a closed screen alive. Each
     * code source starts a new task.
     */
    private static class QrCodeTask extends AsyncTask<String, String, Bitmap> {
        private WeakReference<InviteActivity> activityRef;

        QrCodeTask(InviteActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            try {
                InviteActivity activity = activityRef.get();
                // Skips the encoding when the screen is already going away. The resulting null is
                // then handled by onPostExecute's own lifecycle checks.
                if (activity == null || activity.isFinishing()) {
                    return null;
                }
                if (activity.isDestroyed()) {
                    return null;
                }
                // The square side is two thirds of the screen width in integer math, so a
                // 1080-pixel-wide screen gives a 720 by 720 code.
                int QR_WIDTH = App.getInstance().getResources().getDisplayMetrics().widthPixels * 2 / 3;
                int QR_HEIGHT = QR_WIDTH;
                //生成二维码
                bitmap = AppUtils.createQrCode(params[0], QR_WIDTH, QR_HEIGHT);

            } catch (WriterException e) {
                // An encoding failure leaves bitmap null, which onPostExecute turns into the
                // default image.
                Logger.error("MyAsyncTask: " + e.getMessage());
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            InviteActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            try {
                // Checked again because the activity may have finished while the bitmap was being
                // built.
                if (activity.isFinishing()) {
                    return;
                }
                if (activity.isDestroyed()) {
                    return;
                }
                if (bitmap != null) {
                    activity.qrCodeImage.setImageBitmap(bitmap);
                    // The same bitmap goes into a separate inflated page that is never attached to
                    // the window. saveQrCode renders that page, not the on-screen image.
                    View view = View.inflate(activity, R.layout.qrcode_page, null);
                    activity.qrCodeView = view;
                    ImageView qrCodeImg = view.findViewById(R.id.qr_code_img);
                    qrCodeImg.setImageBitmap(bitmap);
                } else {
                    activity.showDefaultQrCode();
                }
            } catch (Exception e) {
                // Any exception while updating the views is logged and leaves the screen as it
                // was.
                Logger.error("invite friend exception ==> " + e);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_btn:
                // Below Android M, storage permission is granted at install, so the save runs
                // directly. Otherwise the answer arrives in onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    requestPermissions(permissions, 0x3EA);
                } else {
                    saveQrCode();
                }
                break;
            case R.id.qr_code_copy_layout:
                // Copies whatever inviteUrl holds at that moment, which may be the config code or
                // the server number.
                if (ClipboardAssistance.copyToClipboard(this, inviteUrl)) {
                    ToastHelper.showResId(R.string.copy_success);
                } else {
                    ToastHelper.showResId(R.string.copy_error);
                }
                break;
            case R.id.hv_my_invite:
                startActivityForResult(new Intent(this, InviteFriendActivity.class), REQUEST_INVITE_FRIEND);
                break;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display and again on return from InviteFriendActivity, so the invite entry
        // disappears once the config reports "Y".
        if (TextUtils.equals("Y", AppConfig.getInstance().getIsBeenInvited())) {
            if (inviteView != null) {
                inviteView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The invitation number from /invitation/number is what the QR code and the copy button give
     * to friends; with none, the code from the extra info stays.
     */
    class InviteUrlCallback extends ResultCallback {

        @Override
        public void onSuccess(String data) {
            // The isFinishing check keeps a late reply from starting QR work for a closing screen.
            // A non-empty reply replaces the current code and draws a fresh QR.
            if (!TextUtils.isEmpty(data) && !isFinishing()) {
                inviteUrl = data;
                qrCodeTextView.setText(inviteUrl);
                new QrCodeTask(InviteActivity.this).execute(inviteUrl);
            }
        }
    }
}
