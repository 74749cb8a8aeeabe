// Stands in for the Facebook Android SDK login (com.facebook.android:facebook-login 16.0.0 is served, but its
// POM names its AAR dependencies as jars, so they do not resolve, and it needs newer AndroidX than the build pins).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
