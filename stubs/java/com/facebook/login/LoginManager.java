// Stands in for the Facebook Android SDK login (com.facebook.android:facebook-login 16.0.0 is served, but its
// POM names its AAR dependencies as jars, so they do not resolve, and it needs newer AndroidX than the build pins).
// Facebook is not rebuilt: logging in opens FacebookLoginStandInActivity for a result, where the person
// allows or cancels; the result reaches the app's onActivityResult, which hands it to the CallbackManager.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {

    /** The request code of the login screen, as the app sees it in onActivityResult. */
    public static final int REQUEST_CODE = 64206;

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public CallbackManager newCallbackManager() {
        return new StandInCallbackManager();
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((StandInCallbackManager) callbackManager).callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(activity, FacebookLoginStandInActivity.class), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private static final class StandInCallbackManager implements CallbackManager {
        FacebookCallback<LoginResult> callback;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CODE || callback == null) {
                return false;
            }
            if (resultCode != Activity.RESULT_OK || data == null) {
                callback.onCancel();
                return true;
            }
            String token = data.getStringExtra(FacebookLoginStandInActivity.EXTRA_TOKEN);
            String userId = data.getStringExtra(FacebookLoginStandInActivity.EXTRA_USER_ID);
            if (token == null || userId == null) {
                callback.onError(new FacebookException("login failed"));
                return true;
            }
            AccessToken accessToken = new AccessToken(token, userId, System.currentTimeMillis() + 60L * 24 * 3600 * 1000);
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
            return true;
        }
    }
}
