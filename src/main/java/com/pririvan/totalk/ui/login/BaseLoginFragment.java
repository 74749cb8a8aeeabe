/*
 * Shows the login screen, reports policy consent to MobSDK each time its view is created, and
 * sends clicks on to other login paths. The phone/password link swaps in LoginByMobileFragment
 * through the hosting LoginActivity. The Facebook and Google icons start sign-in through the
 * shared ThirdPartyLoginHelper. The Google result comes back in onActivityResult, is matched on
 * REQUEST_CODE and is passed to that helper. Because mContext is cast to LoginActivity and
 * BaseActivity, the fragment must be hosted by LoginActivity. A private helper builds a
 * non-cancelable terms dialog whose links open in a viewer and whose agree button records the
 * acceptance time.
 */
package com.pririvan.totalk.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.CommonConfig;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.ui.base.BaseFragment;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.ThirdPartyLoginHelper;
import com.mob.MobSDK;
import com.safedk.android.utils.Logger;

public class BaseLoginFragment extends BaseFragment implements
        View.OnClickListener {

    /**
     * Holds the most recent terms dialog, so a later call can dismiss the one still on screen
     * before building a new one.
     */
    private AlertDialog mAlertDialog;

    private void showWarnAlertDialog(Activity activity) {
        AppLogger.warn("dialog is showing " + activity);

        if (mAlertDialog != null) {
            if (mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
            }
        }

        String template = activity.getResources().getString(R.string.eula_terms_of_service);
        String confirm = activity.getResources().getString(R.string.agree_and_continue);
        // The template is formatted with the button label, so the text names the exact button the
        // user must press.
        String linkString = String.format(template, confirm);
        View layout = View.inflate(activity, R.layout.eula_dialog, null);

        TextView eulaTextView = layout.findViewById(R.id.eula_tv);
        // linkifyHtml turns the formatted HTML into clickable spans, and each tap hands its url to
        // this callback; a null url is ignored, anything else is opened with ACTION_VIEW.
        CharSequence spannableString = AppUtils.linkifyHtml(linkString,
                url -> {
                    if (url == null) {
                        return;
                    }

                    Uri uri = Uri.parse(url);
                    startActivityFromActivity(activity, new Intent(Intent.ACTION_VIEW, uri));
                });

        eulaTextView.setText(spannableString);
        // Span clicks only fire with LinkMovementMethod set, and the transparent highlight stops a
        // pressed link from showing a background.
        eulaTextView.setMovementMethod(LinkMovementMethod.getInstance());
        eulaTextView.setHighlightColor(activity.getResources().getColor(android.R.color.transparent));

        // setCancelable(false) means Back and outside taps do nothing, so only the positive button
        // closes the dialog; it stores the current time in milliseconds through setEulaTime.
        mAlertDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.note)
                .setCancelable(false)
                .setView(layout)
                .setPositiveButton(confirm, (dialog, which) -> {
                    CommonConfig.getInstance().setEulaTime(System.currentTimeMillis());
                })
                .create();

        MobSDK.submitPolicyGrantResult(true, null);

        mAlertDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ThirdPartyLoginHelper.REQUEST_CODE) {
            // The result is handed on with the "action_bind_google" action, using the host cast to
            // BaseActivity.
            ThirdPartyLoginHelper.getInstance().handleGoogleSignInResult((BaseActivity) mContext, "action_bind_google", data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.via_pws_tv) {
            LoginByMobileFragment fragment = new LoginByMobileFragment();
            // Passes the same arguments on (country code and region from LoginActivity) and adds
            // the fragment with a slide and a back-stack entry, so Back returns here.
            fragment.setArguments(getArguments());
            ((LoginActivity) mContext).addFragment(fragment, true, true);
        } else if (id == R.id.facebook_login_img) {
            ThirdPartyLoginHelper.getInstance().loginWithFacebook((BaseActivity) mContext, "action_bind_facebook");
        } else if (id == R.id.google_login_img) {
            Intent intent = ThirdPartyLoginHelper.getInstance().getGoogleSignInIntent();
            // The request code matches the check in onActivityResult; a null sign-in intent starts
            // nothing.
            startActivityForResultFromFragment(this, intent, ThirdPartyLoginHelper.REQUEST_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // Consent is reported each time the view is created, as granted only once the user has
        // agreed to the launcher's terms and privacy notice.
        MobSDK.submitPolicyGrantResult(!CommonConfig.getInstance().getNotePermission(), null);

        rootView.findViewById(R.id.via_pws_tv).setOnClickListener(this);
        TextView serviceTextView = rootView.findViewById(R.id.bottom_service_tv);
        // The bottom notice is rendered from an HTML string resource.
        AppUtils.setHtmlText(mContext, serviceTextView, getString(R.string.login_of_service));
    }

    /**
     * Logs a fixed tag string, then starts the intent from the given activity; a null intent is
     * dropped after the log.
     */
    public static void startActivityFromActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    public static void startActivityForResultFromFragment(Fragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }
}
