/*
 * Swaps the login screen's bottom area for a layout with Google and Facebook sign-in images. Taps
 * on either image come to this fragment, and its click handling passes them straight to the base
 * login fragment.
 */
package com.pririvan.totalk.login;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.login.BaseLoginFragment;

public class LoginFragment extends BaseLoginFragment implements View.OnClickListener {

    // 第三方登录
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FrameLayout loginBottomTabl = view.findViewById(R.id.login_bottom_layout);
        // Clearing the container first means the inflated layout is its only child, instead of
        // sitting beside what the base layout put there.
        loginBottomTabl.removeAllViews();
        View loginBottomView = View.inflate(mContext, R.layout.layout_googleplay_login__bottom, null);
        loginBottomTabl.addView(loginBottomView);
        loginBottomView.findViewById(R.id.google_login_img).setOnClickListener(this);
        loginBottomView.findViewById(R.id.facebook_login_img).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }
}
