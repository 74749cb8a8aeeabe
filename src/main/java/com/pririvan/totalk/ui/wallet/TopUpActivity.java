/*
 * Runs a multi-step top-up flow inside one container view, starting at TopUpStep1Fragment and
 * swapping steps through switchFragment. The toolbar home button walks back through the stacked
 * steps, then closes the activity.
 */
package com.pririvan.totalk.ui.wallet;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.base.BaseActivity;

public class TopUpActivity extends BaseActivity {

    /**
     * Replaces the container's fragment; right2left adds slide animations that reverse on pop, and
     * addToBackStack lets home return to the replaced step.
     */
    void switchFragment(Fragment targetFragment, boolean right2left, boolean addToBackStack) {
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (right2left) {
            transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
        }
        transaction.replace(R.id.container, targetFragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_top_up);
        // After recreation the fragment manager restores the current step, so replacing here would
        // reset the flow to step 1.
        if (savedInstanceState == null) {
            // With no back-stack entry, home on step 1 finishes the activity.
            switchFragment(new TopUpStep1Fragment(), false, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                androidx.fragment.app.FragmentManager manager = getSupportFragmentManager();
                if (manager.getBackStackEntryCount() > 0) {
                    manager.popBackStack();
                } else {
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
