/*
 * Hosts the email binding flow. On a fresh start it shows EmailBindFragment in the container, and
 * showBindSuccess swaps in BindSuccessFragment, whose OK button closes the activity. Whenever the
 * launching intent has an action, showFragment passes it to each fragment as the "action"
 * argument.
 */
package com.pririvan.totalk.ui.me;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.ui.base.BaseFragment;

public class EmailBindActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_bind);

        // On recreation the fragment manager restores the current fragment, so a new form fragment
        // is only added on a fresh start.
        if (savedInstanceState == null) {
            showFragment(new com.pririvan.totalk.ui.EmailBindFragment(), false, false);
        }
    }

    private void showFragment(Fragment fragment, boolean animate, boolean addToBack) {
        // setArguments replaces any arguments the fragment already had; when there is no action,
        // the arguments are left as they are.
        if (!TextUtils.isEmpty(getIntent().getAction())) {
            Bundle args = new Bundle();
            args.putString("action", getIntent().getAction());
            fragment.setArguments(args);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (animate) {
            transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in,
                    R.anim.push_right_out);
        }
        transaction.replace(R.id.container, fragment);
        if (addToBack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    public void showBindSuccess() {
        // Not added to the back stack, so back from the success screen does not return to the
        // form.
        showFragment(new BindSuccessFragment(), true, false);
    }

    public static class BindSuccessFragment extends BaseFragment implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            ((Activity) mContext).finish();
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_email_bind_success, container, false);
            view.findViewById(R.id.btn_ok).setOnClickListener(this);
            return view;
        }
    }
}
