// Stands in for the Facebook Android SDK login (com.facebook.android:facebook-login 16.0.0 is served, but its
// POM names its AAR dependencies as jars, so they do not resolve, and it needs newer AndroidX than the build pins).
// The Facebook login page: the person taps Allow (one plain signed-in Facebook person and a fresh token) or
// Cancel; the answer goes back as this activity's result.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.UUID;

public class FacebookLoginStandInActivity extends Activity {

    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    /** The id of the person signed in to the stand-in Facebook. */
    public static final String USER_ID = "100000000000001";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button allow = new Button(this);
        allow.setText("Allow");
        allow.setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra(EXTRA_TOKEN, UUID.randomUUID().toString());
            data.putExtra(EXTRA_USER_ID, USER_ID);
            setResult(RESULT_OK, data);
            finish();
        });
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        layout.addView(allow);
        layout.addView(cancel);
        setContentView(layout);
        setTitle("Facebook");
    }
}
