/*
 * Chooses between changing and first setting a password, based on AppConfig.isConfigPwd. Both the
 * action bar title and the fragment placed in R.id.container come from that single flag.
 */
package com.pririvan.totalk.ui.login;

import android.os.Bundle;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.ui.base.BaseFragment;

public class PwdManagerActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean configPwd = AppConfig.getInstance().isConfigPwd();

        // The action bar may be absent, in which case the title is simply not set.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(configPwd ? R.string.pwd_modify : R.string.pwd_setup);
        }

        setContentView(R.layout.activity_pwd_manager);

        BaseFragment fragment;
        if (configPwd) {
            fragment = new PwdModifyFragment();
        } else {
            fragment = new PwdSetupFragment();
        }
        // replace, rather than add, means only one password fragment occupies the container at a
        // time.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

}
