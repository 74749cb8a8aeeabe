/*
 * Shows one device passed in the fragment arguments and lets the user change its SIM remark and
 * call-sharing minutes, turn sharing on or off, unbind it or reboot it. onCreate reads the device,
 * and onCreateView looks up the views before bindDevice fills them from that cached device. Each
 * click goes through onClick to an input, agreement or confirmation dialog, and each dialog sends
 * a secured POST request. Every request shows the progress indicator when it starts and hides it
 * when it finishes. The success callbacks for the remark and sharing requests write the accepted
 * values into the device and refresh the matching rows.
 */
package com.pririvan.totalk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.StringRes;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.network.Api;
import com.pririvan.totalk.network.ApiException;
import com.pririvan.totalk.network.PostBuilder;
import com.pririvan.totalk.network.StringCallback;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.view.HorizontalView2;
import com.pririvan.totalk.vo.DeviceGetVO;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.TreeMap;

public class DeviceDetailFragment extends ProgressFragment implements View.OnClickListener {

    /**
     * Compared with device.getSimState() in bindDevice; only SIM_READY shows the carrier, remark,
     * share-time and share-switch rows.
     */
    public static final String SIM_READY = "READY";
    public static final String SIM_NOT_READY = "NOT_READY";
    public static final String SIM_NOT_INSERT = "NOT_INSERT";

    /**
     * Matched against getDeviceState() in bindDevice; any other value leaves the state icon and
     * title as the layout set them.
     */
    public static final String STATE_OK = "OK";
    public static final String STATE_ERROR = "ERROR";
    public static final String STATE_OFFLINE = "OFFLINE";

    private HorizontalView2 stateView;
    private HorizontalView2 simRemarkView;
    private HorizontalView2 shareTimeView;
    private RelativeLayout shareLayout;
    private TextView shareStateText;
    private Switch shareSwitch;
    private HorizontalView2 simInfoView;
    /**
     * Kept as a field because bindDevice greys out and disables it for an offline device.
     */
    private TextView rebootText;

    /**
     * Null when no arguments were given, in which case bindDevice leaves every row as inflated.
     * The remark and sharing callbacks write accepted changes back into this object.
     */
    private DeviceGetVO device;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle!=null){
            // A bundle without this key leaves device null.
            device = bundle.getParcelable("arg_device_get_vo");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_device_detail, container, false);


        stateView = view.findViewById(R.id.device_state_hv2);
        simInfoView = view.findViewById(R.id.sim_info_hv2);
        shareLayout = view.findViewById(R.id.device_share_rv);
        simRemarkView = view.findViewById(R.id.device_sim_remark_hv2);
        shareStateText = view.findViewById(R.id.device_share_state_tv);
        shareTimeView = view.findViewById(R.id.device_share_time_hv2);
        shareSwitch = view.findViewById(R.id.device_share_state_switch);
        TextView deleteView = view.findViewById(R.id.delete_device_tv);
        rebootText= view.findViewById(R.id.reboot_device_tv);
        // The Switch itself gets no listener here; taps on this view start sharing changes, and
        // the switch's checked state is set only in updateShareState.
        View shareSwitchTopView = view.findViewById(R.id.device_share_switch_top_view);

        simRemarkView.setOnClickListener(this);
        shareTimeView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        rebootText.setOnClickListener(this);
        shareSwitchTopView.setOnClickListener(this);
        // Must run after every lookup above, since bindDevice writes to all these fields. It runs
        // again on each view recreation from the cached device, which the remark and sharing
        // requests keep up to date.
        bindDevice();
        return view;
    }

    /**
     * Fills every row from the cached device. It returns early for a SIM that is not ready, so
     * signal, remark and sharing are bound only for a ready SIM.
     */
    private void bindDevice(){
        if (this.device ==null){
            return;
        }
        stateView.setContentTextLeft(device.getSn());
        switch (device.getDeviceState()){
            case STATE_OK:
                showState(R.drawable.device_state_normal,R.string.device_ok);
                break;
            case STATE_ERROR:
                showState(R.drawable.device_state_abnormal,R.string.device_error);
                break;
            case STATE_OFFLINE:
                // Nothing in this method turns the reboot action back on, so it stays disabled
                // until the view is inflated again.
                rebootText.setTextColor(getResources().getColor(R.color.color_838383));
                rebootText.setEnabled(false);
                showState(R.drawable.device_state_offline,R.string.device_offline);
                break;
        }


        // When the SIM is not READY the SIM-dependent rows are hidden and binding stops. A state
        // other than NOT_READY or NOT_INSERT leaves the SIM info text unchanged.
        if (!TextUtils.equals(device.getSimState(),SIM_READY)) {
            if (TextUtils.equals(device.getSimState(),SIM_NOT_READY)){
                simInfoView.setContentTextLeft(getString(R.string.sim_not_ready));
            } else if (TextUtils.equals(device.getSimState(),SIM_NOT_INSERT)){
                simInfoView.setContentTextLeft(getString(R.string.sim_not_insert));
            }
            simRemarkView.setVisibility(View.GONE);
            shareTimeView.setVisibility(View.GONE);
            shareLayout.setVisibility(View.GONE);
            return;
        }
        simInfoView.setContentTextLeft(device.getCarrier());
        simRemarkView.setVisibility(View.VISIBLE);
        shareTimeView.setVisibility(View.VISIBLE);
        shareLayout.setVisibility(View.VISIBLE);
        // Signal levels 0 to 5 each pick their own icon; any other value leaves the right icon
        // unchanged.
        switch (device.getSignal()){
            case 0:
                simInfoView.setRightIcon(R.drawable.vector_signal_0);
                break;
            case 1:
                simInfoView.setRightIcon(R.drawable.vector_signal_1);
                break;
            case 2:
                simInfoView.setRightIcon(R.drawable.vector_signal_2);
                break;
            case 3:
                simInfoView.setRightIcon(R.drawable.vector_signal_3);
                break;
            case 4:
                simInfoView.setRightIcon(R.drawable.vector_signal_4);
                break;
            case 5:
                simInfoView.setRightIcon(R.drawable.vector_signal_5);
                break;
        }
        simRemarkView.setContentTextLeft(device.getSimMark());
        // Concatenation with "" turns the int into text that is never empty, so the suffix is
        // always added, e.g. 30 becomes "30" plus the share_time string.
        setShareTime(""+device.getSharedCallMinutes());
        // Only the exact value "Y" counts as shared; null or any other value turns the switch off,
        // and that path also clears the minutes text set just above.
        updateShareState(TextUtils.equals(device.getIsShared(),"Y"));

    }

    private void showState(int icon,int textRes){
        stateView.setLeftIcon(icon);
        stateView.setTitleTextLeft(getString(textRes));
    }

    /**
     * Keeps the switch, its label and the minutes row in step. Turning sharing off also empties
     * the minutes text, so the next input dialog opens blank.
     */
    private void updateShareState(boolean shared){
        shareSwitch.setChecked(shared);
        if (shared){
            shareStateText.setText(R.string.open_share);
            shareTimeView.setVisibility(View.VISIBLE);
        }else {
            shareTimeView.setVisibility(View.GONE);
            setShareTime("");
            shareStateText.setText(R.string.close_share);
        }
    }

    /**
     * Empty input clears the row; otherwise the share_time suffix is appended, and showInputDialog
     * strips that same suffix again to prefill its field.
     */
    private void setShareTime(String time){
        if (TextUtils.isEmpty(time)) {
            shareTimeView.setContentTextLeft("");
        } else {
            shareTimeView.setContentTextLeft(time + getString(R.string.share_time));
        }
    }

    @Override
    public void onDestroyView() {
        // Hides any progress indicator left by a request still in flight before the view is torn
        // down.
        hideProgress();
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.device_sim_remark_hv2:
                // Type 2 is the remark editor and type 1 the sharing-minutes editor; the type
                // picks the title, the input kind and which request the OK button sends.
                showInputDialog(2,simRemarkView);
                break;
            case R.id.device_share_time_hv2:
                showInputDialog(1,shareTimeView);
                break;
            case R.id.delete_device_tv:
                showConfirmDialog(R.string.delete_device_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unbindDevice();
                    }
                });
                break;
            case R.id.reboot_device_tv:
                showConfirmDialog(R.string.reboot_device, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rebootDevice();
                    }
                });
                break;
            case R.id.device_share_switch_top_view:
                // A checked switch means sharing is on, so a tap asks before turning it off,
                // sending "N" with "0" minutes. An unchecked switch leads to the minutes dialog
                // instead.
                if (shareSwitch.isChecked()){
                    showConfirmDialog(R.string.close_share_msg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestShareUpdate("N","0");
                        }
                    });
                }else {
                    // When hasDeviceShareAgreement returns true, the agreement dialog comes first
                    // and the minutes dialog opens only after the user agrees.
                    if (AppConfig.getInstance().hasDeviceShareAgreement(context)) {
                        showShareAgreement();
                        return;
                    }
                    showInputDialog(1,shareTimeView);
                }
                break;
        }
    }

    /**
     * Builds an input dialog with a custom title, prefilled from the text the target row shows
     * now. OK sends the request for this type, and the keyboard is hidden whenever the dialog is
     * dismissed.
     */
    private void showInputDialog(final int type, final HorizontalView2 view){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        TextView titleView = new TextView(context);
        titleView.setText(getString(type == 1?R.string.set_share_time:R.string.sim_remark));
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0,50,0,0);
        titleView.setTextColor(getResources().getColor(R.color.black));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
        View content = View.inflate(context,R.layout.dialog_input_layout,null);
        // For the minutes row this text carries the share_time suffix, which the type 1 branch
        // removes.
        String presetText = view.getContentTextLeft().getText().toString();

        final EditText editText = content.findViewById(R.id.dialog_et);
        editText.setHint("");
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if (type ==1){
            editText.setHint(R.string.share_time_et_hide);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);

            if (!TextUtils.isEmpty(presetText)) {
                // E.g. "30" plus the suffix becomes "30", so only the number is put in the field.
                presetText = presetText.replace(getString(R.string.share_time), "");
            }
        }
        if(!TextUtils.isEmpty(presetText)){
            editText.setText(presetText);
            editText.setSelection(presetText.length());
        }


        // The positive button gets a null listener here and its real handler after show(), which
        // replaces the dialog's default one. The dialog then closes only through the explicit
        // dismiss() call.
        builder.setCustomTitle(titleView).setView(content).setCancelable(false)
                .setPositiveButton(getString(R.string.ok),null)
                .setNegativeButton(getString(R.string.cancel),null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        AppUtils.hideKeyboard(context,editText);
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Bring up the keyboard once the dialog is on screen
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.showKeyboard(context,editText);
            }
        },10);
        // getButton returns null until the dialog is shown, so this must follow show().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == 1){
                    // An empty field is sent as "0". BigDecimal normalises the text, so "007" is
                    // sent as "7", and that same string is later shown in the row.
                    String input = TextUtils.isEmpty(editText.getText().toString()) ? "0" : editText.getText().toString();
                    BigDecimal time = new BigDecimal(input);
                    requestShareUpdate("Y",time.toString());
                }else if(type == 2){
                    // The remark is sent exactly as typed; an empty one is sent as "".
                    updateSimRemark(editText.getText().toString());
                }
                // Closes at once without waiting for the response. A failed request only shows a
                // toast, and the row keeps its old text.
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows the sharing agreement from a bundled HTML asset: the Chinese page when the locale
     * language is "zh", otherwise the default page. Declining just closes the dialog, and sharing
     * stays off.
     */
    private void showShareAgreement(){
        View view = View.inflate(context, R.layout.device_share_agreement,null);
        WebView webView = view.findViewById(R.id.web_view);
        Locale locale = getResources().getConfiguration().locale;
        if (locale!=null && TextUtils.equals(locale.getLanguage(),"zh")){
            webView.loadUrl("file:///android_asset/shared_service_agreement_cn.html");
        }else{
            webView.loadUrl("file:///android_asset/shared_service_agreement.html");
        }
        TextView titleView = new TextView(context);
        titleView.setBackgroundColor(context.getResources().getColor(R.color.white));
        titleView.setText(R.string.device_service_agreement);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0,40,0,0);
        titleView.setTextColor(getResources().getColor(R.color.black));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCustomTitle(titleView);
        builder.setView(view);
        builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Agreeing calls resetDeviceShareAgreement before the minutes dialog opens.
                AppConfig.getInstance().resetDeviceShareAgreement(context);
                showInputDialog(1,shareTimeView);
            }
        });
        builder.setNegativeButton(R.string.disagree,null);
        android.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Shows a warning dialog. OK passes the click to the listener, or just closes when the
     * listener is null, and cancel only closes.
     */
    private void showConfirmDialog(@StringRes int msg, final DialogInterface.OnClickListener listener){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.warning);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener == null){
                    return;
                }
                listener.onClick(dialog,which);
            }
        });
        builder.setNegativeButton(R.string.cancel,null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sends the account id and serial number. On success it shows a toast and closes the host
     * activity.
     */
    private void unbindDevice(){
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("sn",device.getSn());
        ((PostBuilder) Api.getInstance().create(ApiUrls.getUnbindDeviceUrl(context))).securityPost(context,params)
                .execute(new StringCallback(context) {
                    @Override
                    public void onSuccess(String message) {
                        ToastUtils.showResId(R.string.unbind_device_success);
                        // getActivity() is null if the fragment was detached before the response
                        // arrived, so finish() is only called on a live activity.
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.finish();
                        }
                    }

                    @Override
                    public void onError(ApiException e) {
                        ToastUtils.showShort(e.getMessage());
                    }

                    @Override
                    public void onStart() {
                        showRequesting();
                    }

                    @Override
                    public void onFinish() {
                        hideProgress();
                    }
                });
    }

    /**
     * The cached device and the row are changed only in onSuccess, so a failed request leaves the
     * old remark in place.
     */
    private void updateSimRemark(final String text){
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("sn",device.getSn());
        params.put("simMark",text);
        ((PostBuilder) Api.getInstance().create(ApiUrls.getSimMarkUrl(context))).securityPost(context,params)
                .execute(new StringCallback(context) {
                    @Override
                    public void onSuccess(String message) {
                        device.setSimMark(text);
                        simRemarkView.setContentTextLeft(text);
                    }

                    @Override
                    public void onError(ApiException e) {
                        ToastUtils.showShort(e.getMessage());
                    }

                    @Override
                    public void onStart() {
                        showRequesting();
                    }

                    @Override
                    public void onFinish() {
                        hideProgress();
                    }
                });


    }

    /**
     * Sends the sharing flag and minutes. On success it copies both into the cached device, so a
     * later bindDevice shows the same values.
     */
    private void requestShareUpdate(final String isShared,final String minute){
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("sn",device.getSn());
        params.put("isShared",isShared);
        params.put("sharedCallMinutes",minute);
        ((PostBuilder) Api.getInstance().create(ApiUrls.getShareUpdateUrl(context))).securityPost(context,params)
                .execute(new StringCallback(context) {
                    @Override
                    public void onSuccess(String message) {
                        device.setIsShared(isShared);
                        // The minutes arrive as text and are stored as an int, e.g. "15" becomes
                        // 15.
                        device.setSharedCallMinutes(new BigDecimal(minute).intValue());
                        // For "Y" the row shows e.g. "15" plus the suffix and stays visible. Any
                        // other value clears the text and hides the row.
                        if (TextUtils.equals("Y",isShared)){
                            setShareTime(minute);
                            updateShareState(true);
                        }else{
                            setShareTime("");
                            updateShareState(false);
                        }
                    }

                    @Override
                    public void onError(ApiException e) {
                        ToastUtils.showShort(e.getMessage());
                    }

                    @Override
                    public void onStart() {
                        showRequesting();
                    }

                    @Override
                    public void onFinish() {
                        hideProgress();
                    }
                });
    }

    /**
     * Sends the account id and serial number. On success it shows a toast and finishes the
     * activity held in context.
     */
    private void rebootDevice(){

        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("sn", device.getSn());

        ((PostBuilder) Api.getInstance().create(ApiUrls.getRebootDeviceUrl(context))).securityPost(context,params)
                .execute(new StringCallback(context) {
                    @Override
                    public void onSuccess(String message) {
                        ToastUtils.showShort(getString(R.string.do_success));
                        ((Activity)context).finish();
                    }

                    @Override
                    public void onError(ApiException e) {
                        ToastUtils.showShort(e.getMessage());
                    }

                    @Override
                    public void onStart() {
                        showRequesting();
                    }

                    @Override
                    public void onFinish() {
                        hideProgress();
                    }
                });
    }




}
