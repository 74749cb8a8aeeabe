package com.pririvan.totalk.ui.me;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pririvan.totalk.config.DomainList;
import com.pririvan.totalk.config.UserManager;
import com.pririvan.totalk.R;
import com.pririvan.totalk.net.HttpClient;
import com.pririvan.totalk.net.HttpRequest;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.Logger;

import java.util.TreeMap;

/**
 * Times a GET of "/ping" against the primary, secondary and tertiary domains. Each PingCallback
 * gets its own PingTarget, which carries the start time.
 */
public class CheckNetworkActivity extends BaseActivity implements View.OnClickListener {

    TextView resultText;
    final Object lock = new Object();
    StringBuilder output = new StringBuilder();
    private StringBuilder logBuilder = new StringBuilder();

    @Override
    public void onClick(View v) {
        resultText.setText("... ...");
        // Both buffers are emptied before each run so that a second tap starts fresh.
        output.delete(0, output.length());
        logBuilder.delete(0, logBuilder.length());

        // Each domain gets its own thread, so one slow host doesn't hold up the others, and
        // results can arrive in any order.
        new Thread(() -> {
            new Thread(() -> ping(new PingTarget(DomainList.getPrimaryDomain(), "/ping"))).start();

            new Thread(() -> ping(new PingTarget(DomainList.getSecondaryDomain(), "/ping"))).start();

            new Thread(() -> ping(new PingTarget(DomainList.getTertiaryDomain(), "/ping"))).start();
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_network);

        findViewById(R.id.btn_test).setOnClickListener(this);
        TextView domainText = findViewById(R.id.text_cur_domain);
        resultText = findViewById(R.id.text_ping_result);

        UserManager userManager = UserManager.getInstance();

        domainText.setText(userManager.getCurrentHost() + "\n" + userManager.getCurrentPath());
    }

    private void ping(PingTarget pingTarget) {
        Logger.d("---> ping mUrl " + pingTarget.url);
        // The start time is stamped just before sending, so measured time covers the request round
        // trip.
        pingTarget.startTime = System.currentTimeMillis();

        ((HttpRequest) ((HttpRequest) HttpClient.getInstance().get(pingTarget.url)).setParams((TreeMap) null))
                .send(new PingCallback(this, this, pingTarget));
    }

    static class PingTarget {
        String host;
        String url;
        long startTime;
        boolean success;
        long lastCost;

        private PingTarget(String host, String path) {
            this.host = host;
            url = host + path;
        }
    }
}
