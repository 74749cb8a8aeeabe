/*
 * Runs a device-binding flow in one fragment container. DeviceBindFragment is shown first without
 * animation. When binding succeeds, deviceBindSuccess swaps in BindSuccessFragment with a slide
 * animation, and that fragment's OK button finishes the activity. Activity results are forwarded
 * to the success fragment.
 */
package com.pririvan.totalk.ui;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.ui.goip.DeviceBindFragment;

public class DeviceBindActivity extends BaseActivity {

    /**
     * A new instance is made in every onCreate. This field is what showSuccessFragment places in
     * the container and what onActivityResult forwards results to.
     */
    private BindSuccessFragment successFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_bind);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        successFragment = new BindSuccessFragment();
        // Only on first creation, because after recreation the FragmentManager restores the
        // container's fragment itself.
        if (savedInstanceState == null) {
            showFragment(new DeviceBindFragment(), false, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces whatever fragment the container holds. Both callers pass false for the back stack,
     * so Back leaves the activity instead of returning to the previous fragment.
     */
    private void showFragment(Fragment fragment, boolean animation, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animation) {
            transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
        }
        transaction.replace(R.id.container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    void showSuccessFragment() {
        showFragment(successFragment, true, false);
    }

    /**
     * Public entry point, called when binding succeeds, that switches the screen to the success
     * fragment.
     */
    public void deviceBindSuccess() {
        showSuccessFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (successFragment != null) {
            successFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Public and static so the framework can recreate it through its no-argument constructor.
     */
    public static class BindSuccessFragment extends ProgressFragment implements View.OnClickListener {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_device_bind_success, container, false);
            view.findViewById(R.id.btn_ok).setOnClickListener(this);
            return view;
        }

        @Override
        public void onClick(View v) {
            getActivity().finish();
        }
    }
}
