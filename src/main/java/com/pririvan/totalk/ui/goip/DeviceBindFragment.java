/*
 * Binds a device to the current account by its serial number, typed into SnInputLayout or read
 * from a QR code. The toolbar QR action starts CaptureActivity with request code 11, and
 * onActivityResult checks the scanned text and splits it into the layout's four fields. The add
 * button reads the serial back, posts it with the account id and, on success, stores the device
 * flags in AppConfig and tells the host DeviceBindActivity. A progress indicator is shown from the
 * request's start to its end and dismissed again when the view is destroyed. The host must be an
 * AppCompatActivity, and for the success path a DeviceBindActivity, because both are reached by
 * casting mContext.
 */
package com.pririvan.totalk.ui.goip;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.ui.DeviceBindActivity;
import com.pririvan.totalk.ui.base.BaseFragment;
import com.pririvan.totalk.ui.other.CaptureActivity;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.view.SnInputLayout;
import com.safedk.android.utils.Logger;

import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceBindFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Assigned in onCreateView and used by both the scan result and the bind click, so neither may
     * run before the view is created.
     */
    private SnInputLayout mSnInputLayout;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 处理扫码返回的结果
        if (resultCode == AppCompatActivity.RESULT_OK && requestCode == 11) {
            if (data != null) {
                String msg = data.getStringExtra("result");
                AppLog.info("SnInputLayout == " + msg);
                // Requires four groups of exactly four characters joined by hyphens, for example
                // "AB12-CD34-EF56-GH78"; the commas inside each class are literal, so a ',' is
                // also accepted as a character.
                String regex = "^[0-9,A-Z,a-z]{4}-[0-9,A-Z,a-z]{4}-[0-9,A-Z,a-z]{4}-[0-9,A-Z,a-z]{4}$";
                Pattern pattern = Pattern.compile(regex);
                // A null result is matched as the empty string, which fails the pattern, so null,
                // empty and malformed results all show the same scan-failed toast.
                Matcher matcher = pattern.matcher(msg == null ? "" : msg);
                if (TextUtils.isEmpty(msg) || !matcher.matches()) {
                    ToastUtils.showResId(R.string.scan_qr_code_fail);
                } else {
                    // A string that matched splits into four groups; for "AB12-CD34-EF56-GH78"
                    // fields 1 to 4 receive "AB12", "CD34", "EF56" and "GH78".
                    String[] assess = msg.split("-");
                    if (assess.length == 4) {
                        mSnInputLayout.setEdit(assess[0], 1);
                        mSnInputLayout.setEdit(assess[1], 2);
                        mSnInputLayout.setEdit(assess[2], 3);
                        mSnInputLayout.setEdit(assess[3], 4);
                    } else {
                        ToastUtils.showResId(R.string.scan_qr_code_fail);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The serial is whatever SnInputLayout assembles from its fields; an empty value stops
        // here with a prompt and sends no request.
        String sn = mSnInputLayout.getSn();
        AppLog.debug("get device sb: " + sn);
        if (TextUtils.isEmpty(sn)) {
            ToastUtils.showResId(R.string.please_input_sn);
            return;
        }

        // A TreeMap keeps the parameters in sorted key order, accountId before sn, when handed to
        // setSecurityParams.
        TreeMap<String, String> map = new TreeMap<>();
        map.put("accountId", AppConfig.getInstance().getAccountId());
        map.put("sn", sn);

        PostRequest request = ApiHelper.newRequestBuilder().setUrl(ApiUrls.getGoipDeviceBindUrl());
        request.setSecurityParams(map).enqueue(new ResultCallback() {
            @Override
            public void onFailure2(ApiResultException exception2) {
                // The failure message from the server-side exception is shown to the user as it
                // is.
                ToastUtils.showShort(exception2.getMessage());
            }

            @Override
            public void onSuccess(String body) {
                // The response body is stored verbatim as the carrier value after the device flag
                // is set to "Y".
                AppConfig.getInstance().setHasVoipDevice("Y");
                AppConfig.getInstance().setHasVoipCarrier(body);
                // The cast requires the hosting activity to be a DeviceBindActivity; any other
                // host fails here after a successful bind.
                DeviceBindActivity activity = (DeviceBindActivity)mContext;
                activity.deviceBindSuccess();
            }

            @Override
            public void onStart() {
                // onStart and onRequestEnd bracket the request, so the progress indicator covers
                // the whole call whether it succeeds or fails.
                DeviceBindFragment.this.showProgress();
            }

            @Override
            public void onRequestEnd() {
                DeviceBindFragment.this.dismissProgress();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this flag onCreateOptionsMenu is not called and the QR action never appears.
        setHasOptionsMenu(true);

        // The cast requires an AppCompatActivity host; the up arrow is enabled only when that
        // activity has an action bar.
        ActionBar actionBar = ((AppCompatActivity)mContext).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_qr_code, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_device_bind, container, false);

        mSnInputLayout = root.findViewById(R.id.layout_sn_input);

        View.OnClickListener listener = this;
        root.findViewById(R.id.btn_add_device).setOnClickListener(listener);

        return root;
    }

    @Override
    public void onDestroyView() {
        // Dismissing progress before the view goes away keeps an indicator from a request still in
        // flight from staying on screen.
        dismissProgress();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The QR action starts the scanner with code 11 so the result reaches onActivityResult;
        // other items go to the default handling.
        if (item.getItemId() == R.id.action_qr_code) {
            Intent intent = new Intent(mContext, CaptureActivity.class);
            startActivityForResultSafe(this, intent, 11);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Logs a fixed debug line, ignores a null intent and otherwise starts the activity for a
     * result from the given fragment.
     */
    public static void startActivityForResultSafe(Fragment frg, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }

        frg.startActivityForResult(intent, requestCode);
    }
}
