/*
 * Shows one gateway device's status, SIM state, SIM remark and call-sharing settings, and sends
 * the user's changes to the server. The device object comes first from the fragment arguments and
 * is replaced when a pull-to-refresh fetch succeeds. Each fetch then re-runs initView, which
 * rebuilds every status row from that object. The click handler opens confirm or input dialogs,
 * and their buttons start the matching POST request, each built from the account id and usually
 * the device serial. Successful responses update single rows in place, while reboot and unbind
 * also close the hosting activity.
 */
package com.pririvan.totalk.ui.goip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.SwitchCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.ui.base.BaseFragment;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.VoParser;
import com.pririvan.totalk.view.HorizontalView;
import com.pririvan.totalk.view.HorizontalView2;
import com.pririvan.totalk.vo.DeviceGetVO;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.TreeMap;

public class MyDeviceDetailFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    // device state can be OK, ERROR and OFFLINE
    private static final String DEVICE_Ok = "OK";
    private static final String DEVICE_OFFLINE = "OFFLINE";
    private static final String DEVICE_ERROR = "ERROR";

    // sim state can be READY, NOT_READY and NOT_INSERT
    private static final String SIM_READY = "READY";
    private static final String SIM_NOT_READY = "NOT_READY";
    private static final String SIM_NOT_INSERT = "NOT_INSERT";

    // 未知设备SN开头
    private static final String UNKNOWN_SN_START = "DDVD";

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Device data read by initView and by every request that sends a serial; those requests call
     * getSn on it without a null check, so it must be set before they run.
     */
    private DeviceGetVO mDeviceVO;

    private HorizontalView2 mSimRemarkHv;
    private HorizontalView2 mShareTimeHv;
    private HorizontalView2 mSimInfoHv;
    private HorizontalView2 mDeviceStateHv;
    private RelativeLayout mDeviceShareSwitchRelativeLayout;
    private HorizontalView mDeviceCheckHv;
    private TextView mShareStateTv, mDeviceRebootTv;
    /**
     * Text colors of the reboot label, saved before anything changes them, so initView can restore
     * them after an offline or unknown-serial device had greyed the label.
     */
    private ColorStateList mDeviceRebootDefaultColors;
    private SwitchCompat mShareSwitch;
    /**
     * The switch-top view takes the taps meant for the share switch, so the switch's checked state
     * changes only through setShareSwitchState after the server accepts a change.
     */
    private View mSwitchTopView ,mDeviceDelete;

    /**
     * Asks the server to check the device, with the account id as the only parameter, and shows
     * progress while the request runs.
     */
    private void deviceCheck() {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());

        PostRequest request = ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getDeviceCheckUrl())
                .setSecurityParams(params);
        request.enqueue(new ResultCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onSuccess(String respData) {
                // The time is stored only on success, so a failed check does not start the
                // ten-minute wait that onClick enforces.
                AppConfig.getInstance().setDeviceCheckTime(System.currentTimeMillis());
                ToastUtils.showShort(getString(R.string.success));
            }

            @Override
            public void onFailure2(ApiResultException e) {
                ToastUtils.showShort(e.getMessage());
            }

            @Override
            public void onRequestEnd() {
                dismissProgress();
            }
        });
    }

    private void fetchCallForward() {
        Intent intent = new Intent(mContext, DeviceCallForwardingActivity.class);
        startActivity(intent);
    }

    /**
     * Reloads the device for the account when the user pulls to refresh; no progress dialog is
     * shown, because the swipe spinner stands in for it.
     */
    private void fetchDevice() {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());

        PostRequest request = ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getGoipDeviceV2Url())
                .setSecurityParams(params);
        request.enqueue(new ResultCallback() {
            @Override
            public void onSuccess(String respData) {
                mDeviceVO = VoParser.parseDeviceGetVO(respData);
                // Re-runs the whole row setup, so a state change (for example OFFLINE back to OK)
                // re-enables the rows that an earlier pass disabled.
                initView();
            }

            @Override
            public void onFailure2(ApiResultException e) {
                ToastUtils.showShort(e.getMessage());
            }

            @Override
            public void onRequestEnd() {
                // Checked because the response can arrive after onDestroyView, and this field is
                // only assigned once onCreateView has run.
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Sends the account id and the device serial to the reboot endpoint; on success the hosting
     * activity is closed, which needs mContext to be an Activity.
     */
    private void fetchDeviceReboot() {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("sn", mDeviceVO.getSn());

        PostRequest request = ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getDeviceRebootUrl())
                .setSecurityParams(params);
        request.enqueue(new ResultCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onSuccess(String respData) {
                ToastUtils.showShort(getString(R.string.do_success));
                ((Activity) mContext).finish();
            }

            @Override
            public void onFailure2(ApiResultException e) {
                ToastUtils.showShort(e.getMessage());
            }

            @Override
            public void onRequestEnd() {
                dismissProgress();
            }
        });
    }

    /**
     * Turns sharing on or off on the server; isShared is "Y" or "N", and shareTime is the minutes
     * string sent as sharedCallMinutes.
     */
    private void fetchShareTimeSet(final String isShared, final String shareTime) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("sn", mDeviceVO.getSn());
        params.put("isShared", isShared);
        params.put("sharedCallMinutes", shareTime);

        PostRequest request = ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getDeviceSharingSetUrl())
                .setSecurityParams(params);
        request.enqueue(new ResultCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onSuccess(String respData) {
                // The switch and the minutes row change only after the server accepts the request,
                // so a failed request leaves the old state on screen.
                if (TextUtils.equals("Y", isShared)) {
                    setShareTimeHvText(shareTime);
                    setShareSwitchState(true);
                } else {
                    setShareTimeHvText("");
                    setShareSwitchState(false);
                }
            }

            @Override
            public void onFailure2(ApiResultException e) {
                ToastUtils.showShort(e.getMessage());
            }

            @Override
            public void onRequestEnd() {
                dismissProgress();
            }
        });
    }

    /**
     * Saves a new SIM remark on the server and, on success, writes the same text into the remark
     * row without fetching the device again.
     */
    private void fetchSimMarkSet(final String simMark) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("sn", mDeviceVO.getSn());
        params.put("simMark", simMark);

        PostRequest request = ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getDeviceSetSimMarkUrl())
                .setSecurityParams(params);
        request.enqueue(new ResultCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onSuccess(String respData) {
                mSimRemarkHv.setContentTextLeft(simMark);
            }

            @Override
            public void onFailure2(ApiResultException e) {
                ToastUtils.showShort(e.getMessage());
            }

            @Override
            public void onRequestEnd() {
                dismissProgress();
            }
        });

    }

    /**
     * Unbinds the device from the account, then closes the screen and updates the locally cached
     * carrier and device flags.
     */
    private void fetchUnbindDevice() {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("sn", mDeviceVO.getSn());

        PostRequest request = ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getGoipDeviceUnbindUrl())
                .setSecurityParams(params);
        request.enqueue(new ResultCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onSuccess(String respData) {
                ToastUtils.showResId(R.string.unbind_device_success);
                ((Activity) mContext).finish();
                // Whatever the unbind response body holds is stored as the carrier flag, and the
                // device flag is set to "N" at once, with no new fetch.
                AppConfig.getInstance().setHasVoipCarrier(respData);
                AppConfig.getInstance().setHasVoipDevice("N");
            }

            @Override
            public void onFailure2(ApiResultException e) {
                ToastUtils.showShort(e.getMessage());
            }

            @Override
            public void onRequestEnd() {
                dismissProgress();
            }
        });
    }

    /**
     * Fills every row from mDeviceVO. It first resets shared state (check row hidden, SIM row and
     * reboot label enabled, reboot color restored), then applies the device state, the SIM state,
     * the signal level, and the unknown-serial limits, in that order. Later steps can override
     * earlier ones.
     */
    private void initView() {
        // With no device data, only the SIM row is disabled; the other rows keep whatever the
        // layout or an earlier pass left in them.
        if (mDeviceVO == null) {
            mSimInfoHv.setEnabled(false);
            return;
        }

        mDeviceStateHv.setContentTextLeft(mDeviceVO.getSn());
        mDeviceCheckHv.setVisibility(View.GONE);
        mSimInfoHv.setEnabled(true);
        mDeviceRebootTv.setEnabled(true);
        mDeviceRebootTv.setTextColor(mDeviceRebootDefaultColors);

        final String deviceState = mDeviceVO.getDeviceState();
        // A device state other than the three constants matches no case, so the state row keeps
        // its previous icon and title.
        switch (deviceState) {
            case DEVICE_Ok:
                setDeviceStateHv(R.drawable.device_state_normal, R.string.device_ok);
                break;
            case DEVICE_ERROR:
                // Only an ERROR device shows the check row; the reset above hid it for every other
                // state.
                mDeviceCheckHv.setVisibility(View.VISIBLE);
                setDeviceStateHv(R.drawable.device_state_abnormal, R.string.device_error);
                break;
            case DEVICE_OFFLINE:
                // An offline device disables the SIM row and greys the reboot label, but setup
                // continues, so the SIM-state steps below still run.
                mSimInfoHv.setEnabled(false);
                mDeviceRebootTv.setEnabled(false);
                mDeviceRebootTv.setTextColor(getResources().getColor(R.color.color_838383));
                setDeviceStateHv(R.drawable.device_state_offline, R.string.device_offline);
                break;
        }

        // Any SIM state other than READY hides the remark, share-time and share-switch rows and
        // stops here. A state that is neither NOT_READY nor NOT_INSERT disables the row but leaves
        // its old text.
        if (!TextUtils.equals(mDeviceVO.getSimState(), SIM_READY)) {
            mSimInfoHv.setEnabled(false);
            if (TextUtils.equals(mDeviceVO.getSimState(), SIM_NOT_READY)) {
                mSimInfoHv.setContentTextLeft(getString(R.string.sim_not_ready));
            } else if (TextUtils.equals(mDeviceVO.getSimState(), SIM_NOT_INSERT)) {
                mSimInfoHv.setContentTextLeft(getString(R.string.sim_not_insert));
            }
            mSimRemarkHv.setVisibility(View.GONE);
            mShareTimeHv.setVisibility(View.GONE);
            mDeviceShareSwitchRelativeLayout.setVisibility(View.GONE);
            return;
        }

        String carrier = mDeviceVO.getCarrier();
        // Serials that start with the unknown prefix show the localized "unknown" text in place of
        // the carrier name.
        if (!TextUtils.isEmpty(mDeviceVO.getSn()) && mDeviceVO.getSn().startsWith(UNKNOWN_SN_START)) {
            carrier = getString(R.string.unknown);
        }
        mSimInfoHv.setContentTextLeft(carrier);
        mSimRemarkHv.setVisibility(View.VISIBLE);
        mShareTimeHv.setVisibility(View.VISIBLE);
        mDeviceShareSwitchRelativeLayout.setVisibility(View.VISIBLE);
        // Signal levels 0 to 5 pick the matching icon; any other value leaves the icon as it was.
        switch (mDeviceVO.getSignal()) {
            case 0:
                mSimInfoHv.setRightIcon(R.drawable.vector_signal_0);
                break;
            case 1:
                mSimInfoHv.setRightIcon(R.drawable.vector_signal_1);
                break;
            case 2:
                mSimInfoHv.setRightIcon(R.drawable.vector_signal_2);
                break;
            case 3:
                mSimInfoHv.setRightIcon(R.drawable.vector_signal_3);
                break;
            case 4:
                mSimInfoHv.setRightIcon(R.drawable.vector_signal_4);
                break;
            case 5:
                mSimInfoHv.setRightIcon(R.drawable.vector_signal_5);
                break;
        }


        mSimRemarkHv.setContentTextLeft(mDeviceVO.getSimMark());
        // The minutes become text with the unit suffix added, e.g. 30 gives "30" plus the
        // share_time string. setShareSwitchState(false) below then clears that text again when
        // sharing is off.
        setShareTimeHvText(mDeviceVO.getSharedCallMinutes() + "");
        setShareSwitchState(TextUtils.equals(mDeviceVO.getIsShared(), "Y"));

        // Same prefix test as the carrier text: such devices get the SIM row and the reboot label
        // disabled even when online with a ready SIM.
        if (!TextUtils.isEmpty(mDeviceVO.getSn()) && mDeviceVO.getSn().startsWith(UNKNOWN_SN_START)) {
            mSimInfoHv.setEnable(false);
            mDeviceRebootTv.setEnabled(false);
            mDeviceRebootTv.setTextColor(getResources().getColor(R.color.color_838383));
        }
    }

    private void setDeviceStateHv(int leftImg, int resId) {
        mDeviceStateHv.setLeftIcon(leftImg);
        mDeviceStateHv.setTitleTextLeft(getString(resId));
    }

    /**
     * Keeps the switch, its label and the minutes row in step. Turning sharing off also hides and
     * blanks the minutes row, so no stale value can show if sharing is turned on again later.
     */
    private void setShareSwitchState(boolean isShare) {
        mShareSwitch.setChecked(isShare);
        if (isShare) {
            mShareStateTv.setText(R.string.open_share);
            mShareTimeHv.setVisibility(View.VISIBLE);
        } else {
            mShareTimeHv.setVisibility(View.GONE);
            setShareTimeHvText("");
            mShareStateTv.setText(R.string.close_share);
        }
    }

    /**
     * An empty value blanks the row with no unit suffix; otherwise the suffix is added.
     * showInputAlertDialog strips that suffix again to get the bare number back.
     */
    private void setShareTimeHvText(String shareTime) {
        if (TextUtils.isEmpty(shareTime)) {
            mShareTimeHv.setContentTextLeft("");
            return;
        }

        mShareTimeHv.setContentTextLeft(shareTime + getString(R.string.share_time));
    }

    /**
     * type == 1,设置共享时间； type == 2,设置sim卡备注
     */
    private void showInputAlertDialog(final int type, final HorizontalView2 hv) {
        // Builds a one-field input dialog that comes filled with the row's current text: type 1
        // edits share minutes with a number keypad, type 2 edits the SIM remark as free text.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        TextView customTitle = new TextView(mContext);
        customTitle.setText(getString(type == 1 ? R.string.set_share_time : R.string.sim_remark));
        customTitle.setGravity(Gravity.CENTER);
        customTitle.setPadding(0, 50, 0, 0);
        customTitle.setTextColor(getResources().getColor(R.color.black));
        customTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

        View view = View.inflate(mContext, R.layout.dialog_input_layout, null);

        String preText = hv.getContentTextLeft().getText().toString();
        final EditText inputEt = view.findViewById(R.id.dialog_et);
        inputEt.setHint("");
        inputEt.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        if (type == 1) {
            inputEt.setHint(R.string.share_time_et_hide);
            inputEt.setInputType(InputType.TYPE_CLASS_NUMBER);
            if (!TextUtils.isEmpty(preText)) {
                // Removing the unit suffix turns the row text back into the number alone, so
                // editing starts from e.g. "30" rather than "30" plus the suffix.
                preText = preText.replace(getString(R.string.share_time), "");
            }
        }

        if (!TextUtils.isEmpty(preText)) {
            inputEt.setText(preText);
            inputEt.setSelection(preText.length());
        }

        builder.setCustomTitle(customTitle)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .setOnDismissListener(dialog -> {
                    AppUtils.hideKeyboard(mContext, inputEt);
                });
        final AlertDialog dialog = builder.create();
        dialog.show();

        // 先弹出键盘
        new Handler().postDelayed(() -> {
            AppUtils.showKeyboard(mContext, inputEt);
        }, 10);

        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(v -> {
            if (type == 1) {
                // An empty field becomes "0", because BigDecimal cannot parse an empty string. The
                // number keypad allows digits only, so parsing normalizes the text, e.g. "0120" is
                // sent as "120".
                String inputVal = TextUtils.isEmpty(inputEt.getText().toString()) ? "0" : inputEt.getText().toString();

                // Confirming the minutes always sends isShared "Y", whatever the switch shows at
                // the time.
                fetchShareTimeSet("Y", new BigDecimal(inputVal).toString());
            } else if (type == 2) {
                fetchSimMarkSet(inputEt.getText().toString());
            }

            dialog.dismiss();
        });
    }

    /**
     * Shows the sharing agreement from a bundled HTML asset, picking the Chinese file when the
     * device language code is "zh" and the default file otherwise.
     */
    private void showTextAlertDialog() {
        View webView = View.inflate(mContext, R.layout.device_share_agreement, null);
        //实例化WebView
        WebView wv = webView.findViewById(R.id.web_view);

        String fileName = "file:///android_asset/shared_service_agreement.html";
        //获取系统当前语言
        Locale locale = getResources().getConfiguration().locale;
        if (locale != null && TextUtils.equals(locale.getLanguage(), "zh")) {
            fileName = "file:///android_asset/shared_service_agreement_cn.html";
        }
        wv.loadUrl(fileName);

        final TextView customTitle = new TextView(mContext);
        customTitle.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        customTitle.setText(R.string.device_service_agreement);
        customTitle.setGravity(Gravity.CENTER);
        customTitle.setPadding(0, 40, 0, 0);
        customTitle.setTextColor(getResources().getColor(R.color.black));
        customTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCustomTitle(customTitle);
        builder.setView(webView);
        builder.setPositiveButton(R.string.agree, (dialogInterface, i) -> {
            // Agreeing clears the stored agreement flag, then opens the share-minutes input;
            // disagreeing just closes the dialog, and sharing stays unchanged.
            AppConfig.getInstance().clearDeviceShareAgreement();
            showInputAlertDialog(1, mShareTimeHv);
        });
        builder.setNegativeButton(R.string.disagree, null);
        builder.create().show();
    }

    /**
     * A warning confirm dialog; a null listener means OK only closes it, while Cancel always only
     * closes it.
     */
    private void showWarnAlertDialog(@StringRes int message, final DialogInterface.OnClickListener positiveListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(R.string.warning);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            if (positiveListener == null) return;
            positiveListener.onClick(dialog, which);
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    @Override
    public void onClick(View v) {
        // Each row tap leads to a screen, a dialog or a confirm step; no request is sent without
        // the user confirming or entering a value first.
        switch (v.getId()) {
            case R.id.sim_info_hv2:
                fetchCallForward();
                break;

            case R.id.reboot_device_tv:
                showWarnAlertDialog(R.string.reboot_device, (dialog, which) -> fetchDeviceReboot());
                break;

            case R.id.delete_device_tv:
                showWarnAlertDialog(R.string.delete_device_confirm, (dialog, which) -> fetchUnbindDevice());
                break;

            case R.id.device_sim_remark_hv2:
                showInputAlertDialog(2, mSimRemarkHv);
                break;

            case R.id.device_share_time_hv2:
                showInputAlertDialog(1, mShareTimeHv);
                break;

            case R.id.device_share_switch_top_view:
                // When sharing is on, a confirm dialog turns it off by sending "N" with 0 minutes.
                // When it is off, the flag from isDeviceShareAgreed decides whether the agreement
                // dialog appears before the minutes input.
                if (mShareSwitch.isChecked()) {
                    showWarnAlertDialog(R.string.close_share_msg, (dialogInterface, which) -> fetchShareTimeSet("N", "0"));
                } else {
                    if (AppConfig.getInstance().isDeviceShareAgreed()) {
                        showTextAlertDialog();
                    } else {
                        showInputAlertDialog(1, mShareTimeHv);
                    }
                }
                break;

            case R.id.device_check_hv:
                // 10 * 60 * 1000 ms is ten minutes. A tap less than ten minutes after the last
                // successful check only shows a toast; for example, 599000 ms after the last check
                // is still refused.
                long timeInterval = System.currentTimeMillis() - AppConfig.getInstance().getDeviceCheckTime();
                if (timeInterval < 10 * 60 * 1000) {
                    ToastUtils.showResId(R.string.operating_frequency);
                } else {
                    showWarnAlertDialog(R.string.device_check_info, (dialogInterface, which) -> deviceCheck());
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        if (arg != null) {
            // Sets the first device data; initView in onCreateView draws it before any network
            // fetch.
            mDeviceVO = arg.getParcelable("arg_device_get_vo");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_device_detail, container, false);

        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);

        mDeviceStateHv = view.findViewById(R.id.device_state_hv2);
        mSimInfoHv = view.findViewById(R.id.sim_info_hv2);
        mDeviceShareSwitchRelativeLayout = view.findViewById(R.id.device_share_rv);
        mSimRemarkHv = view.findViewById(R.id.device_sim_remark_hv2);
        mShareStateTv = view.findViewById(R.id.device_share_state_tv);
        mShareTimeHv = view.findViewById(R.id.device_share_time_hv2);
        mShareSwitch = view.findViewById(R.id.device_share_state_switch);
        mDeviceCheckHv = view.findViewById(R.id.device_check_hv);
        mDeviceDelete = view.findViewById(R.id.delete_device_tv);
        mSwitchTopView = view.findViewById(R.id.device_share_switch_top_view);
        mDeviceRebootTv = view.findViewById(R.id.reboot_device_tv);
        // Saved before initView runs, because initView may grey the label, and these colors are
        // what it restores.
        mDeviceRebootDefaultColors = mDeviceRebootTv.getTextColors();

        mSimInfoHv.setOnClickListener(this);
        mDeviceRebootTv.setOnClickListener(this);
        mSimRemarkHv.setOnClickListener(this);
        mShareTimeHv.setOnClickListener(this);
        mDeviceDelete.setOnClickListener(this);
        mDeviceCheckHv.setOnClickListener(this);
        mSwitchTopView.setOnClickListener(this);

        // Draws from the argument data; if none was passed, only the SIM row is disabled until a
        // refresh fills mDeviceVO.
        initView();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Any progress dialog is closed before the view goes away, since a request may still be
        // running.
        dismissProgress();
        super.onDestroyView();
    }

    /**
     * Called by the swipe layout; its spinner is stopped in fetchDevice's onRequestEnd.
     */
    @Override
    public void onRefresh() {
        fetchDevice();
    }
}
