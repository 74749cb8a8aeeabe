// Stand-in for Google Mobile Ads' AdActivity (play-services-ads): the screen that shows every full-screen
// stand-in ad (see standin.ads.AdStandIn) as a plain placeholder. A tap on the creative is a click; Back or
// the close button closes it, counting it as watched.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import standin.ads.AdStandIn;

public class AdActivity extends Activity {
    public static final String EXTRA_SESSION = "standin.ads.session";
    private int session;
    private boolean shown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = getIntent().getIntExtra(EXTRA_SESSION, 0);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        android.widget.TextView creative = AdStandIn.creative(this, "Ad");
        creative.setOnClickListener(v -> {
            AdStandIn.FullScreen callbacks = AdStandIn.session(session, false);
            if (callbacks != null) callbacks.onClicked();
        });
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> finish());
        root.addView(close);
        root.addView(creative, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!shown) {
            shown = true;
            AdStandIn.FullScreen callbacks = AdStandIn.session(session, false);
            if (callbacks != null) callbacks.onShown();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdStandIn.FullScreen callbacks = AdStandIn.session(session, true);
        if (callbacks != null) callbacks.onClosed(shown);
    }
}
