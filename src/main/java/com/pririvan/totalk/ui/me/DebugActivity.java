/*
 * Debug screen that opens the network check, copies the app's database folder to external storage,
 * and sets the log levels of the app and of the RTC SDK through two spinners. Each spinner is
 * first set from the stored level and only then gets its listener. A single onItemSelected serves
 * both spinners.
 */
package com.pririvan.totalk.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.beltanex.sdk.FYRtcEngine;
import com.pririvan.tkmob.core.util.Logger;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.util.DirCopyUtil;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.ToastHelper;
import com.pririvan.totalk.R;

import java.io.File;

public class DebugActivity extends AppCompatActivity
    implements View.OnClickListener, AdapterView.OnItemSelectedListener {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_debug);
    findViewById(R.id.btn_check_network).setOnClickListener(this);
    findViewById(R.id.btn_copy_db).setOnClickListener(this);
    initLogLevelSpinner();
    initSdkLogLevelSpinner();
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // Both spinners share this listener, so the view id decides which setting a position applies
    // to.
    switch (parent.getId()) {
      case R.id.sdk_log_level:
        // The spinner position is used unchanged as both the stored SDK level and the SDK log
        // filter.
        AppConfig.getInstance().setSdkLogLevel(position);
        FYRtcEngine.setLogFilter(position);
        break;

      case R.id.spinner_log_level:
        int level = Log.INFO;
        // Maps the position to an android.util.Log priority; for example, position 3 gives
        // Log.WARN, and any position outside 0 to 4 falls back to VERBOSE.
        switch (position) {
          case 0:
            level = Log.VERBOSE;
            break;
          case 1:
            level = Log.DEBUG;
            break;
          case 2:
            level = Log.INFO;
            break;
          case 3:
            level = Log.WARN;
            break;
          case 4:
            level = Log.ERROR;
            break;
          default:
            level = Log.VERBOSE;
            break;
        }

        // The same level is saved in config and applied to both app loggers so the three stay in
        // step.
        AppConfig.getInstance().setAppLogLevel(level);
        AppLog.setLogLevel(level);
        Logger.setLevel(level);
        break;
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {

  }

  public void initLogLevelSpinner() {
    Spinner spinner = findViewById(R.id.spinner_log_level);
    // other levels leave the current selection unchanged
    int position = -1;
    switch (AppLog.getLogLevel()) {
      case Log.VERBOSE:
        position = 0;
        break;
      case Log.DEBUG:
        position = 1;
        break;
      case Log.INFO:
        position = 2;
        break;
      case Log.WARN:
        position = 3;
        break;
      case Log.ERROR:
        position = 4;
        break;
    }
    if (position >= 0) {
      spinner.setSelection(position);
    }
    spinner.setOnItemSelectedListener(this);
  }

  public void initSdkLogLevelSpinner() {
    Spinner spinner = findViewById(R.id.sdk_log_level);
    // The stored SDK level is used directly as the item index, the inverse of onItemSelected
    // storing the position.
    spinner.setSelection(AppConfig.getInstance().getSdkLogLevel());
    spinner.setOnItemSelectedListener(this);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_check_network:
        Intent intent = new Intent(this, CheckNetworkActivity.class);
        startActivity(intent);
        break;
      case R.id.btn_copy_db:
        // Only the parent folder of core.db is used, so every file in the database directory is
        // copied, not just that one database.
        File dbFile = getDatabasePath("core.db");
        File dbDir = dbFile.getParentFile();
        String dbPath = dbDir.getAbsolutePath();
        // The toast shows whatever copyDir returns.
        ToastHelper.show("copy db => " + DirCopyUtil.copyDir(dbPath, "/sdcard/core"));
        break;
    }
  }
}
