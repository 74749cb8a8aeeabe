/*
 * Binds a device by serial number, which the user types into an SnInputLayout or fills in by
 * scanning a QR code, and posts it to the device-bind endpoint. The menu item starts
 * CaptureActivity with request code 11. onActivityResult checks the scanned text against the
 * serial pattern and splits it into the layout's four fields. The add button reads the serial
 * back, posts it with the account id, and shows progress from onStart to onFinish; on success the
 * host DeviceBindActivity shows its success fragment.
 */
package com.pririvan.totalk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.network.Api;
import com.pririvan.totalk.network.ApiException;
import com.pririvan.totalk.network.PostBuilder;
import com.pririvan.totalk.network.StringCallback;
import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.view.SnInputLayout;

import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceBindFragment extends ProgressFragment implements View.OnClickListener {
    private SnInputLayout snInputLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Casts context to AppCompatActivity, so the host must be one; the up arrow is enabled
        // only when that activity has an action bar.
        ActionBar actionBar = ((AppCompatActivity) context).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_device_bind, container, false);
        snInputLayout = fragmentView.findViewById(R.id.layout_sn_input);
        fragmentView.findViewById(R.id.btn_add_device).setOnClickListener(this);
        return fragmentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_qr_code, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_qr_code) {
            Intent intent = new Intent(context, CaptureActivity.class);
            // Request code 11 is the one onActivityResult matches before reading the scanned text.
            startActivityForResult(intent, 11);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        // Hides progress before the view goes away, so progress shown for a pending request is not
        // left on screen.
        hideProgress();
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        String sn = snInputLayout.getSn();
        Logger.debug("get device sb: " + sn);
        // An empty serial only shows a hint, and no request is sent.
        if (TextUtils.isEmpty(sn)) {
            ToastUtils.show(R.string.please_input_sn);
        } else {
            // The TreeMap keeps the parameters sorted by key, accountId before sn, when they are
            // passed to params.
            TreeMap<String, String> map = new TreeMap<>();
            map.put("accountId", AppConfig.getInstance().getAccountId(context));
            map.put("sn", sn);
            ((PostBuilder) Api.getPostBuilder()
                    .url(ApiUrls.getDeviceBindUrl(context)))
                    .params(context, map)
                    .execute(new StringCallback(context) {
                        @Override
                        public void onStart() {
                            showProgress(context.getString(R.string.requesting));
                        }

                        // The result string is not read: reaching onSuccess is enough to show the
                        // success step, and the cast needs the host to be a DeviceBindActivity.
                        @Override
                        public void onSuccess(String result) {
                            ((DeviceBindActivity) context).showSuccessFragment();
                        }

                        @Override
                        public void onError(ApiException e) {
                            ToastUtils.show(e.getMessage());
                        }

                        @Override
                        public void onFinish() {
                            hideProgress();
                        }
                    });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 11 && data != null) {
                String result = data.getStringExtra("result");
                Logger.info("SnInputLayout == " + result);
                // Accepts four groups joined by dashes: four letters or digits, then three groups
                // of four digits, e.g. AB12-3456-7890-1234.
                Pattern pattern = Pattern.compile("^[0-9A-Za-z]{4}-[0-9]{4}-[0-9]{4}-[0-9]{4}$");
                // A null extra is matched as an empty string, so the matcher never gets null; the
                // isEmpty check then rejects it.
                Matcher matcher = pattern.matcher(result == null ? "" : result);
                if (TextUtils.isEmpty(result) || !matcher.matches()) {
                    ToastUtils.show(R.string.scan_qr_code_fail);
                    return;
                }
                // After a match, the split gives four parts; e.g. AB12-3456-7890-1234 yields AB12,
                // 3456, 7890 and 1234 for fields 1 to 4.
                String[] snArray = result.split("-");
                if (snArray.length == 4) {
                    snInputLayout.setEdit(snArray[0], 1);
                    snInputLayout.setEdit(snArray[1], 2);
                    snInputLayout.setEdit(snArray[2], 3);
                    snInputLayout.setEdit(snArray[3], 4);
                } else {
                    ToastUtils.show(R.string.scan_qr_code_fail);
                }
            }
        }
    }
}
