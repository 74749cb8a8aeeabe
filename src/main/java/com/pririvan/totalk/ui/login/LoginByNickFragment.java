/*
 * Signs a user in with an account nickname and a password, reached from the phone-number screen.
 * Tapping login checks both fields and posts the nickname with an MD5 hash of the password. On
 * success it stores the registration, opens the main screen and finishes the host activity. A
 * checkbox toggles whether the password is masked, and the back control defers to the host's back
 * handling.
 */
package com.pririvan.totalk.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.ui.base.BaseFragment;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.vo.RegisterVO;
import com.safedk.android.utils.Logger;

import java.util.TreeMap;

public class LoginByNickFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private EditText mEditAccount, mEditPwd;

    /**
     * Stores the registration before starting MainActivity, so it is saved before that screen
     * opens. isReportDevice is set to true, as on the phone-number path, and the cast needs
     * mContext to be an Activity.
     */
    private void handleLoginResult(RegisterVO registerVO) {
        AppConfig.getInstance().saveRegisterInfo(registerVO);

        Intent intent = new Intent(mContext, MainActivity.class);
        intent.putExtra("isReportDevice", true);
        startActivitySafe(this, intent);
        ((Activity) mContext).finish();
    }

    private void login() {
        String account = mEditAccount.getText().toString();
        // The keyboard is hidden before the checks, so it closes even when a field is empty and
        // the toast explains why nothing was sent.
        AppUtils.hideKeyboard(mContext, mEditAccount);
        if (TextUtils.isEmpty(account)) {
            ToastUtils.showResId(R.string.please_input_account);
            return;
        }

        String pwd = mEditPwd.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
            ToastUtils.showResId(R.string.please_input_pwd);
            return;
        }

        // The request carries only nick and the uppercase MD5 from AppUtils.md5Upper; the typed
        // password never enters the map.
        final TreeMap<String, String> map = new TreeMap<>();
        map.put("nick", account);
        map.put("pwd", AppUtils.md5Upper(pwd));

        // Progress shows in onStart and hides in onRequestEnd. A failure toasts the server message
        // and leaves the fields in place for another try.
        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getLoginByNickUrl())
                .setParams(map)
                .enqueue(new ObjectHttpCallback<RegisterVO>(RegisterVO.class) {
                    @Override
                    public void onBodyParsed(RegisterVO body) {
                        handleLoginResult(body);
                    }

                    @Override
                    public void onFailure2(ApiResultException e) {
                        ToastUtils.showShort(e.getMessage());
                    }

                    @Override
                    public void onRequestEnd() {
                        dismissProgress();
                    }

                    @Override
                    public void onStart() {
                        showProgress();
                    }
                });
    }

    /**
     * Checked shows the password in plain text, and unchecked masks it.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            mEditPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            mEditPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());

        }
        // Puts the cursor back at the end, since changing the transformation method can move the
        // selection.
        mEditPwd.setSelection(mEditPwd.getText().toString().length());
    }

    @Override
    public void onClick(View v) {
        // Only the login button and the back control are handled; views with any other id fall
        // through with no action.
        if (v.getId() == R.id.btn_login) {
            login();
        } else if (v.getId() == R.id.back_layout) {
            ((LoginActivity) mContext).onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login_by_nick, container, false);

        mEditAccount = rootView.findViewById(R.id.edit_account);
        mEditPwd = rootView.findViewById(R.id.edit_password);

        CheckBox checkBox = rootView.findViewById(R.id.check_pwd_control);
        checkBox.setOnCheckedChangeListener(this);

        rootView.findViewById(R.id.btn_login).setOnClickListener(this);
        rootView.findViewById(R.id.back_layout).setOnClickListener(this);
        TextView textView = rootView.findViewById(R.id.bottom_service_tv);
        // Renders the login_of_service string through AppUtils.setHtmlText into the footer text
        // view.
        AppUtils.setHtmlText(mContext, textView, getString(R.string.login_of_service));

        return rootView;
    }

    /**
     * Logs a fixed line and returns without doing anything for a null intent; otherwise it starts
     * the intent from the given fragment.
     */
    public static void startActivitySafe(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }

}
