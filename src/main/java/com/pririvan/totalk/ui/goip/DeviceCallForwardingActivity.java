/*
 * Reads and edits the call-forwarding settings of the bound device for four conditions: "0"
 * always, "1" busy, "2" unanswered and "3" unreachable, with "4" used to cancel them all. Every
 * request posts accountId, condition and a command code, 2 to review, 3 to edit or 4 to delete,
 * plus phoneNum when one is given, to the call-forward URL, and parses the reply into
 * CallForwardVo, where status "0" means success. onCreate disables all four rows, shows a
 * non-cancelable progress sheet and calls fetchAllWithCommand("0"), which queries the conditions
 * one after another and fills each row through reviewCallForward and setCallForward. Tapping a row
 * opens an input dialog to turn forwarding on, update it or turn it off; tapping a row's refresh
 * icon re-reads that one condition; the cancel-all row deletes every condition. The single
 * mProgressDialog is shared by all requests, and each completion path cancels it.
 */
package com.pririvan.totalk.ui.goip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.view.HorizontalView;
import com.pririvan.totalk.view.HorizontalView2;
import com.pririvan.totalk.vo.CallForwardVo;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.TreeMap;

public class DeviceCallForwardingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The command codes go out as decimal strings in the "command" parameter and are compared with
     * cmd in their string form, so 2 becomes "2".
     */
    private final int REVIEW_CALL_FORWARD = 2;
    private final int EDIT_CALL_FORWARD = 3;
    private final int DELETE_CALL_FORWARD = 4;

    private HorizontalView2 mAlwaysHv;
    private HorizontalView2 mBusyHv;
    private HorizontalView2 mUnansweredHv;
    private HorizontalView2 mUnreachableHv;
    /**
     * Shared by every request: extData shows it in onStart with a label that depends on the
     * command, while the initial chain relies on onCreate having shown it; each success or failure
     * branch cancels it.
     */
    private BottomSheetDialog mProgressDialog;
    /**
     * Holds the parsed reply of the latest chained query; it is reset to null before each request,
     * so a request that yields no body leaves it null and the row is shown as unknown.
     */
    private CallForwardVo mFirstLoadVO;

    /**
     * The number is a condition code; "4" deletes all conditions, and extData's success branch
     * handles each case differently.
     */
    private void delete(String number) {
        String cmd = DELETE_CALL_FORWARD + "";
        extData(number, cmd, null);
    }

    /**
     * Runs one review, edit or delete for a condition; phoneNum is added only when non-empty, so
     * review and delete requests leave it out.
     */
    private void extData(String number, String cmd, String phoneNum) {
        AppLog.debug("condition: " + number + " command:" + cmd + " number:" + phoneNum);

        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("condition", number);
        params.put("command", cmd);

        if (!TextUtils.isEmpty(phoneNum)) {
            params.put("phoneNum", phoneNum);
        }

        PostRequest request = ApiHelper.newRequestBuilder().setUrl(ApiUrls.getCallForwardExecuteUrl());
        request.setSecurityParams(params).enqueue(new ResultCallback() {
            @Override
            public void onFailure2(ApiResultException exception2) {
                ToastUtils.showShort(getString(R.string.request_failed));
                mProgressDialog.cancel();
            }

            @Override
            public void onStart() {
                // Review shows the reading label; edit and delete both show the updating label.
                TextView textView = mProgressDialog.findViewById(R.id.progress_percent);
                if (TextUtils.equals(REVIEW_CALL_FORWARD + "", cmd)) {
                    textView.setText(R.string.reading_settings);
                } else {
                    textView.setText(R.string.update_settings);
                }
                mProgressDialog.show();
            }

            @Override
            public void onSuccess(String body) {
                CallForwardVo vo = JSON.parseObject(body, CallForwardVo.class);
                // A reply that does not parse or has a status other than "0" is treated as
                // failure: toast, close the progress sheet, leave the rows unchanged.
                if (vo == null || !TextUtils.equals("0", vo.getStatus())) {
                    ToastUtils.showResId(R.string.request_failed);
                    mProgressDialog.cancel();
                    return;
                }

                if (TextUtils.equals(REVIEW_CALL_FORWARD + "", cmd)) {
                    AppLog.debug("extData, vo: " + vo);
                    reviewCallForward(vo, number);
                    mProgressDialog.cancel();
                } else if (TextUtils.equals(EDIT_CALL_FORWARD + "", cmd)) {
                    // The edit reply's phoneNum is replaced by the number just sent, so the row
                    // shows the new target.
                    vo.setPhoneNum(phoneNum);
                    reviewCallForward(vo, number);
                    mProgressDialog.cancel();
                } else if (TextUtils.equals(DELETE_CALL_FORWARD + "", cmd)) {
                    // Deleting "always" re-reads every condition from "0", because turning
                    // "always" on had disabled the other rows; the chain enables them again and
                    // closes the progress sheet itself.
                    if (TextUtils.equals("0", number)) {
                        fetchAllWithCommand("0");
                    } else if (TextUtils.equals("4", number)) {
                        // Cancel-all resets the four rows to Off and enables them without querying
                        // the device again.
                        resetHv2(mAlwaysHv, true);
                        resetHv2(mBusyHv, true);
                        resetHv2(mUnansweredHv, true);
                        resetHv2(mUnreachableHv, true);
                        mProgressDialog.cancel();
                    } else {
                        // Deleting busy, unanswered or unreachable only re-renders that one row
                        // from the reply.
                        reviewCallForward(vo, number);
                        mProgressDialog.cancel();
                    }
                }
            }
        });
    }

    /**
     * Queries conditions one by one, each started from the previous onRequestEnd. Example: if "0"
     * returns status "0" with phoneNum "123", the always row shows 123, the other three are
     * disabled showing Off, and the chain stops; if phoneNum is empty, "1", "2" and "3" follow in
     * turn, and "3" closes the progress sheet.
     */
    private void fetchAllWithCommand(final String condition) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("condition", condition);
        params.put("command", REVIEW_CALL_FORWARD + "");

        AppLog.debug("fetchFirstData, map: " + params);
        this.mFirstLoadVO = null;
        PostRequest request = ApiHelper.newRequestBuilder().setUrl(ApiUrls.getCallForwardExecuteUrl());
        request.setSecurityParams(params).enqueue(new ResultCallback() {
            @Override
            public void onSuccess(String body) {
                // Only stores the parsed reply; rendering and choosing the next step happen in
                // onRequestEnd.
                mFirstLoadVO = JSON.parseObject(body, CallForwardVo.class);
            }

            @Override
            public void onRequestEnd() {
                reviewCallForward(mFirstLoadVO, condition);
                // query the conditions one after another
                if (TextUtils.equals("0", condition)) {
                    // The chain stops early only when "always" forwarding is active; after "1" and
                    // "2" it always goes on, whatever their results.
                    if (mFirstLoadVO != null && TextUtils.equals("0", mFirstLoadVO.getStatus())
                            && !TextUtils.isEmpty(mFirstLoadVO.getPhoneNum())) {
                        mProgressDialog.cancel();
                    } else {
                        fetchAllWithCommand("1");
                    }
                } else if (TextUtils.equals("1", condition)) {
                    fetchAllWithCommand("2");
                } else if (TextUtils.equals("2", condition)) {
                    fetchAllWithCommand("3");
                } else if (TextUtils.equals("3", condition)) {
                    mProgressDialog.cancel();
                }
            }
        });
    }

    /**
     * Hides the soft keyboard whenever the input dialog closes, through any button.
     */
    private static void onInputDialogDismiss(EditText inputEtv, DialogInterface dialogInterface) {
        AppUtils.hideKeyboard(App.instance(), inputEtv);
    }

    /**
     * The row's tag is taken as the condition code, and that condition is deleted.
     */
    private void onNegativeDelete(HorizontalView2 forwardHv, DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        String cmd = (String)forwardHv.getTag();
        delete(cmd);
    }

    /**
     * Turns forwarding on; empty input shows a prompt and sends no request, otherwise the row's
     * tag condition is set to the entered number.
     */
    private void onPositiveOn(EditText inputEtv, HorizontalView2 forwardHv,
                              DialogInterface dialogInterface, int which) {
        String phoneNum = inputEtv.getText().toString();
        if (TextUtils.isEmpty(phoneNum)) {
            ToastUtils.showResId(R.string.please_input_mobile_number);
            return;
        }

        dialogInterface.dismiss();
        String cmd = (String)forwardHv.getTag();
        onUpData(cmd, phoneNum);
    }

    /**
     * Same checks and request as onPositiveOn, reached from the Update button when a number is
     * already set.
     */
    private void onPositiveUpdate(EditText inputEtv, HorizontalView2 forwardHv,
                                  DialogInterface dialogInterface, int which) {
        String phoneNum = inputEtv.getText().toString();

        if (TextUtils.isEmpty(phoneNum)) {
            ToastUtils.showResId(R.string.please_input_mobile_number);
            return;
        }

        dialogInterface.dismiss();
        String cmd = (String)forwardHv.getTag();
        onUpData(cmd, phoneNum);
    }

    /**
     * Sends an edit command that sets the given condition to forward to phoneNum.
     */
    private void onUpData(String number, String phoneNum) {
        String cmd = EDIT_CALL_FORWARD + "";
        extData(number, cmd, phoneNum);
    }

    /**
     * Sends a review command that re-reads the given condition.
     */
    private void query(String number) {
        String cmd = REVIEW_CALL_FORWARD + "";
        extData(number, cmd, null);
    }

    /**
     * A right icon of -1 clears the refresh icon; the row shows Off and is enabled or disabled as
     * requested.
     */
    private void resetHv2(HorizontalView2 hvView, boolean enable) {
        hvView.setRightIcon(-1);
        hvView.setEnable(enable);
        hvView.setContentTextLeft(getString(R.string.off));
    }

    /**
     * Maps a condition code to its row; any other code, such as "4", leaves the rows unchanged.
     */
    private void reviewCallForward(CallForwardVo vo, String number) {
        switch (number) {
            case "0":
                this.setCallForward(vo, mAlwaysHv);
                // While "always" forwards to a number the other three conditions cannot be edited,
                // so their rows are disabled and show Off.
                if (vo != null && !TextUtils.isEmpty(vo.getPhoneNum())) {
                    resetHv2(mBusyHv, false);
                    resetHv2(mUnansweredHv, false);
                    resetHv2(mUnreachableHv, false);
                }
                break;
            case "1":
                this.setCallForward(vo, mBusyHv);
                break;
            case "2":
                this.setCallForward(vo, mUnansweredHv);
                break;
            case "3":
                this.setCallForward(vo, mUnreachableHv);
                break;
        }
    }

    /**
     * A null reply or status "1" shows unknown with a refresh icon, so the user can re-query
     * through that icon; otherwise the row shows the forwarding number, or Off when it is empty.
     */
    private void setCallForward(CallForwardVo forwardVo, HorizontalView2 forwardHv) {
        forwardHv.setEnable(true);
        if (forwardVo == null || TextUtils.equals(forwardVo.getStatus(), "1")) {
            forwardHv.setContentTextLeft(getText(R.string.unknown));
            forwardHv.setRightIcon(R.drawable.vector_refresh);
        } else {
            forwardHv.setRightIcon(-1);
            forwardHv.setContentTextLeft(TextUtils.isEmpty(forwardVo.getPhoneNum())
                ? getString(R.string.off) : forwardVo.getPhoneNum());
        }
    }

    /**
     * Builds a non-cancelable input dialog titled with the row's title; it closes only through its
     * buttons, and closing hides the keyboard.
     */
    private void showInputAlertDialog(final HorizontalView2 forwardHv) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextView titleView = new TextView(App.instance());
        titleView.setText(forwardHv.getTitleTextLeft());
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, 50, 0, 0);
        titleView.setTextColor(getResources().getColor(R.color.black));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

        View contentView = View.inflate(App.instance(), R.layout.dialog_input_layout, null);
        String phoneNum = forwardHv.getContentTextLeft().getText().toString();
        final EditText dialogEt = contentView.findViewById(R.id.dialog_et);
        dialogEt.setHint(getString(R.string.hint_mobile_number));
        dialogEt.setInputType(InputType.TYPE_CLASS_PHONE);
        builder.setCustomTitle(titleView)
                .setView(contentView)
                .setCancelable(false)
                .setOnDismissListener(dialogInterface -> onInputDialogDismiss(dialogEt, dialogInterface));
        // The row text is compared with the localized unknown and off strings that setCallForward
        // and resetHv2 write; any other text is taken as a current number and offers Update and
        // Off.
        if (!TextUtils.isEmpty(phoneNum) && !TextUtils.equals(phoneNum, getString(R.string.unknown))
                && !TextUtils.equals(phoneNum, getString(R.string.off))) {
            dialogEt.setText(phoneNum);
            dialogEt.setSelection(phoneNum.length());
            builder.setNeutralButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.update), (dialog, which) ->
                    onPositiveUpdate(dialogEt, forwardHv, dialog, which))
                .setNegativeButton(getString(R.string.off), (dialog, which) ->
                    onNegativeDelete(forwardHv, dialog, which));
        } else {
            // With no number set, only Cancel and On are offered.
            builder.setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.on), (dialog, which) -> onPositiveOn(dialogEt, forwardHv, dialog, which));
        }
        builder.create().show();
        // The keyboard is requested 10 ms after show() through a posted task, once the dialog's
        // window exists.
        new Handler().postDelayed(() -> showKeyboardDelayed(dialogEt), 10);
    }

    private static void showKeyboardDelayed(EditText view) {
        AppUtils.showKeyboard(App.instance(), view);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A tap on any of the four rows opens the input dialog for that row.
        if (id == R.id.always_forward_hv || id == R.id.when_busy_hv
                || id == R.id.when_unanswered_hv || id == R.id.when_unreachable_hv) {

            showInputAlertDialog((HorizontalView2)v);

        } else if (id == R.id.cancel_all_hv) {
            // The cancel-all row carries tag "4", so this deletes every condition.
            String cmd = (String) v.getTag();
            delete(cmd);

        } else if (id == R.id.img_right) {
            // Views with id img_right carry a condition code as tag, and tapping one re-reads that
            // single condition.
            String number = (String) v.getTag();
            query(number);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_call_forward);
        this.mAlwaysHv = findViewById(R.id.always_forward_hv);
        this.mBusyHv = findViewById(R.id.when_busy_hv);
        this.mUnansweredHv = findViewById(R.id.when_unanswered_hv);
        this.mUnreachableHv = findViewById(R.id.when_unreachable_hv);
        HorizontalView cancelAll = findViewById(R.id.cancel_all_hv);

        // The rows stay disabled until the first chain enables each one through setCallForward or
        // resetHv2.
        this.mAlwaysHv.setEnable(false);
        this.mBusyHv.setEnable(false);
        this.mUnansweredHv.setEnable(false);
        this.mUnreachableHv.setEnable(false);

        this.mAlwaysHv.setOnClickListener(this);
        // Each row is paired with its condition code, "0" to "3", through setRightClickListener.
        this.mAlwaysHv.setRightClickListener("0", this);

        this.mBusyHv.setOnClickListener(this);
        this.mBusyHv.setRightClickListener("1", this);

        this.mUnansweredHv.setOnClickListener(this);
        this.mUnansweredHv.setRightClickListener("2", this);

        this.mUnreachableHv.setOnClickListener(this);
        this.mUnreachableHv.setRightClickListener("3", this);

        cancelAll.setTag("4");
        cancelAll.setOnClickListener(this);

        this.mProgressDialog = new BottomSheetDialog(this);
        View contentView = View.inflate(this, R.layout.alert_dialog_progress, null);
        this.mProgressDialog.setContentView(contentView);
        // Non-cancelable, so the user cannot close it while a request is running.
        this.mProgressDialog.setCancelable(false);
        // Shown here because fetchAllWithCommand does not show the progress sheet itself, yet its
        // final step cancels it.
        this.mProgressDialog.show();
        this.fetchAllWithCommand("0");
    }
}
