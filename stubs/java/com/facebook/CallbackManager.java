// Stands in for the Facebook Android SDK login (com.facebook.android:facebook-login 16.0.0 is served, but its
// POM names its AAR dependencies as jars, so they do not resolve, and it needs newer AndroidX than the build pins).
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

/** Hands an activity result to the login callback registered with it. */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return LoginManager.getInstance().newCallbackManager();
        }
    }
}
