/*
 * Gates the app on runtime permissions. launchIfNeeded is called from another activity; if
 * Permissions.hasAllPermissions fails, it starts this activity with the caller's own intent stored
 * under PREVIOUS_INTENT and finishes the caller. onCreate reads that intent back and asks for
 * Permissions.ALL_PERMISSIONS at once. onRequestPermissionsResult then either replays the saved
 * intent without animation or shows a dialog that cannot be cancelled and points to the app's
 * system settings page. The saved intent is the only state, set in onCreate before any result can
 * arrive.
 */
package com.pririvan.totalk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pririvan.totalk.R;
import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.util.Permissions;

/**
 * Request permissions.
 */
public class RequestPermissionsActivity extends AppCompatActivity {
    /**
     * Tags the request made in requestPermissions so onRequestPermissionsResult can tell its
     * answer from other results, which go to the superclass.
     */
    private static final int REQUEST_PERMISSIONS_CODE = 1;
    /**
     * Extra key for the caller's intent; launchIfNeeded writes it and onCreate reads it back.
     */
    public static final String PREVIOUS_INTENT = "previous_intent";

    /**
     * The intent that opened the calling activity, replayed once the request comes back fully
     * granted.
     */
    private Intent previousIntent;

    /**
     * Launch permission request if needed.
     *
     * @param activity the activity calls this method
     * @return true if have launched permission request activity, false otherwise.
     */
    public static boolean launchIfNeeded(Activity activity) {
        if (!Permissions.hasAllPermissions(activity)) {
            Intent requestIntent = new Intent(activity, RequestPermissionsActivity.class);
            // The caller's own intent is forwarded so it can be restarted with the same action and
            // extras after the grant.
            requestIntent.putExtra(PREVIOUS_INTENT, activity.getIntent());
            activity.startActivity(requestIntent);
            // The caller is finished so it does not stay beneath this activity;
            // launchPreviousIntent starts it again from the saved intent.
            activity.finish();
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // This activity expects to be started through launchIfNeeded, which puts this extra; the
        // value is used later without a check.
        previousIntent = (Intent) extras.get(PREVIOUS_INTENT);

        setContentView(R.layout.activity_request_permissions);
        // The request starts right away in onCreate; the user's answer arrives in
        // onRequestPermissionsResult.
        requestPermissions();
    }

    /**
     * Request permissions.
     */
    private void requestPermissions() {
        Permissions.with(RequestPermissionsActivity.this)
                .requestCode(REQUEST_PERMISSIONS_CODE)
                .permissions(Permissions.ALL_PERMISSIONS)
                .request();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Logger.debug("requestCode:" + requestCode);
        if (REQUEST_PERMISSIONS_CODE == requestCode) {
            if (isAllGranted(permissions, grantResults)) {
                launchPreviousIntent();
            } else {
                showSettingsDialog();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void launchPreviousIntent() {
        // setFlags replaces any flags the saved intent carried with NO_ANIMATION alone, and
        // overridePendingTransition(0, 0) after finish removes the exit transition, so the
        // hand-back shows no animation.
        previousIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(previousIntent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Guide the user to the settings page.
     */
    private void showSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.remind);
        builder.setMessage(R.string.permission_setting_guidedialog);
        builder.setPositiveButton(R.string.gosetting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package: URI opens the details page of this app in particular; this activity
                // is not finished here.
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.known, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        Dialog dialog = builder.create();
        // Not cancelable, so the back key or a touch outside cannot dismiss it; the user must pick
        // the settings button or the one that finishes this activity.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Returns true only when every result equals PERMISSION_GRANTED. Empty arrays yield false,
     * since an interrupted request grants nothing. The loop keeps going after the first denial so
     * that every denied permission is logged.
     */
    private boolean isAllGranted(String[] permissions, int[] grantResults) {
        boolean allGranted = grantResults.length > 0;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                Logger.debug(permissions[i] + ", grantResult[" + i + "]=" + grantResults[i]);
            }
        }
        Logger.debug("isAllGranted:" + allGranted);
        return allGranted;
    }

}
