/*
 * Acts as a gate that requests the app's basic permissions and then resumes the activity that sent
 * the user here. A caller uses startPermissionActivity: when permissions are missing, it passes
 * its own launch intent as an extra and finishes itself. This activity reads that intent in
 * onCreate and requests permissions. If all are granted, redirect relaunches the saved intent,
 * after a reminder dialog on Xiaomi-branded devices. If any is refused, a dialog offers app
 * settings or closing.
 */
package com.pririvan.totalk.ui.other;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pririvan.totalk.R;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.PermissionRequest;
import com.safedk.android.utils.Logger;

public class RequestPermissionsActivity extends AppCompatActivity {
    private static final int PERMISSION_REQUEST_CODE = 1;
    public static final String PREVIOUS_ACTIVITY_INTENT = "previous_intent";
    /**
     * The caller's launch intent, which redirect relaunches once permissions are granted.
     */
    private Intent mPreviousActivityIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launch intent must carry extras; without them getExtras returns null and this line
        // throws.
        mPreviousActivityIntent = (Intent) (getIntent().getExtras().get(PREVIOUS_ACTIVITY_INTENT));
        setContentView(R.layout.activity_request_permissions);
        requestNecessaryRequiredPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        AppLog.debug("requestCode:" + requestCode);
        // Results for other request codes go to the superclass unchanged.
        if (PERMISSION_REQUEST_CODE == requestCode) {
            boolean isAllGranted = isAllGranted(permissions, grantResults);
            if (isAllGranted) {
                //权限全部通过，跳转到前一个界面
                if (TextUtils.equals(Build.BRAND, "Xiaomi")) {
                    showXiaoMiPermission();
                } else {
                    redirect();
                }
            } else {
                showPermissionSettingDialog();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 检查必要权限,在没有得到授权的情况下，用于显示权限申请框
     */
    private void requestNecessaryRequiredPermissions() {
        PermissionRequest.with(this).requestCode(PERMISSION_REQUEST_CODE)
                .permissions(PermissionRequest.BASIC_PERMISSIONS)
                .request();
    }

    private boolean isAllGranted(String[] permissions, int[] grantResults) {
        boolean isAllGranted = grantResults.length > 0;
        // Empty arrays, an interrupted request, give false. Both arrays are read with the same index, so they must be the
        // same length.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                isAllGranted = false;
                AppLog.debug(permissions[i] + ", grantResult[" + i + "]=" + grantResults[i]);
            }
        }
        AppLog.debug("isAllGranted:" + isAllGranted);
        return isAllGranted;
    }

    /**
     * 显示没有获取到权限的dialog
     */
    private void showPermissionSettingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.remind);
        builder.setMessage(R.string.permission_setting_guidedialog);
        builder.setPositiveButton(R.string.gosetting, (dialog, which) -> {
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            safedkStartActivity(this, intent);
        });
        builder.setNegativeButton(R.string.known, (dialog, which) -> finish());
        Dialog dialog = builder.create();
        // Not cancelable, so the user must choose one of the two buttons.
        dialog.setCancelable(false);

        dialog.show();
    }

    public static boolean startPermissionActivity(Activity activity) {
        // Returns true when the gate was launched and the caller finished, so the caller should
        // stop its own setup. Returns false when the permissions are already held.
        if (!PermissionRequest.hasBasicPermissions(activity)) {
            Intent intent = new Intent(activity, RequestPermissionsActivity.class);
            intent.putExtra(PREVIOUS_ACTIVITY_INTENT, activity.getIntent());
            safedkStartActivity(activity, intent);
            activity.finish();
            return true;
        }
        return false;
    }

    private void redirect() {
        // setFlags replaces any flags the saved intent carried with NO_ANIMATION alone. Together
        // with overridePendingTransition(0, 0) after finish, this avoids visible transitions.
        mPreviousActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        safedkStartActivity(this, mPreviousActivityIntent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * 显示小米权限的dialog
     */
    private void showXiaoMiPermission() {
        AlertDialog openDialog = new AlertDialog.Builder(this).setTitle(com.pririvan.totalk.R.string.remind)
                .setMessage(com.pririvan.totalk.R.string.xiaomi_permissions).setPositiveButton(com.pririvan.totalk.R.string.gosetting, null).setNegativeButton(com.pririvan.totalk.R.string.known, (dialog, which) -> redirect()).create();
        openDialog.setCancelable(false);
        openDialog.show();
        // The listener is attached after show because getButton returns the button only once the
        // dialog is shown. Setting it this way keeps the dialog open after the tap, so the user
        // can return from settings and still press the negative button to continue.
        openDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            safedkStartActivity(this, intent);
        });
    }

    // Logs the call before starting the activity; a null intent is ignored.
    public static void safedkStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
