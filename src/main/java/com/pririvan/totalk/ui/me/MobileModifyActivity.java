/*
 * Hosts the mobile number flow in a single container, starting with MobileModifyFragment.
 * showFragment is public so the flow can move on to another fragment, optionally animated and
 * added to the back stack. The toolbar home button pops that stack, or finishes the activity when
 * the stack is empty, and the back key finishes straight away while the number step is shown.
 */
package com.pririvan.totalk.ui.me;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.ui.base.BaseActivity;

public class MobileModifyActivity extends BaseActivity {
  /**
   * Package-private keys for the country code and the mobile number, shared within this package.
   */
  static final String ARG_COUNTRY_CODE = "arg_country_code";
  static final String ARG_MOBILE_NUMBER = "arg_mobile_number";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_frame_layout);

    // Binding a first number and changing the stored one both start with the number step; the
    // code is then checked in SmsCodeActivity.
    if (savedInstanceState == null) {
      showFragment(new MobileModifyFragment(), false, false);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      FragmentManager fragmentManager = getSupportFragmentManager();
      // With entries on the stack, home steps back one fragment; with none, it closes the
      // activity.
      if (fragmentManager.getBackStackEntryCount() > 0) {
        fragmentManager.popBackStack();
      } else {
        finish();
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public void showFragment(Fragment fragment, boolean animate, boolean addToBack) {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

    if (animate) {
      transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in,
          R.anim.push_right_out);
    }
    // replace removes whatever fragment is in the container, so only the newest step stays
    // attached.
    transaction.replace(R.id.container, fragment);
    if (addToBack) {
      transaction.addToBackStack(null);
    }
    transaction.commit();
  }

  @Override
  public void onBackPressed() {
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
    // Back from the number step closes the whole activity rather than returning to an earlier
    // fragment.
    if (fragment instanceof MobileModifyFragment) {
      finish();
    } else {
      super.onBackPressed();
    }
  }
}
