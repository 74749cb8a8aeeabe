/*
 * Lets a user time a request to each of three configured domains and shows one result line per
 * domain as the answers come back. A click clears the shared output buffer and then starts one
 * thread per domain, and each thread calls ping. ping stamps the start time on that domain's
 * PingTarget and enqueues a request with a PingCallback. The callback works out the elapsed time
 * from its own target and appends its line to output under lock, so lines appear in the order
 * replies arrive, not the order requests were launched.
 */
package com.pririvan.totalk.ui.me;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.BaseHttpCallback;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.AppLog;


/**
 * Times a GET of "/ping" against the push domain, the secondary domain and the API domain. Each PingCallback
 * gets its own PingTarget, which carries the start time.
 */
public class CheckNetworkActivity extends BaseActivity implements View.OnClickListener {

    TextView resultText;
    /**
     * Guards output, which the callbacks of all three domains append to and each click clears.
     */
    final Object lock = new Object();
    StringBuilder output = new StringBuilder();
    private StringBuilder logBuilder = new StringBuilder();

    @Override
    public void onClick(View v) {
        // Placeholder shown until the first domain answers; each reply then replaces it with the
        // whole buffer.
        resultText.setText("... ...");
        synchronized (lock) {
            // Clearing under the same lock keeps the reset from interleaving with an append; a
            // reply from an earlier click that arrives after the reset still lands in the new
            // list.
            output.delete(0, output.length());
            logBuilder.delete(0, logBuilder.length());
        }

        new Thread(() -> {
            new Thread(() -> ping(new PingTarget(AppConfig.getInstance().getPushDomain(), "/ping"))).start();

            new Thread(() -> ping(new PingTarget(AppConfig.getInstance().getSecondaryDomain(), "/ping"))).start();

            new Thread(() -> ping(new PingTarget(AppConfig.getInstance().getAppDomain(), "/ping"))).start();
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_network);

        findViewById(R.id.btn_test).setOnClickListener(this);
        TextView domainText = findViewById(R.id.text_cur_domain);
        resultText = findViewById(R.id.text_ping_result);

        // Shows the API domain above the push domain; the secondary domain is pinged but not
        // listed here.
        domainText.setText(AppConfig.getInstance().getAppDomain() + "\n" + AppConfig.getInstance().getPushDomain());
    }

    private void ping(PingTarget pingTarget) {
        AppLog.debug("---> ping mUrl " + pingTarget.url);
        // The start time is set before enqueue, so the cost measured in report covers queuing as
        // well as the round trip.
        pingTarget.startTime = System.currentTimeMillis();

        ApiHelper.newFormRequest().setUrl(pingTarget.url).setParams(null)
                .enqueue(new PingCallback(this, this, pingTarget));
    }

    /**
     * Per-request state; url is host and path joined with no separator added, so a path must begin
     * with a slash.
     */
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

    /**
     * Records one domain's answer (any answer from the server counts as reached) and its time, and
     * adds a line to the result text. The callback runs on the main thread.
     */
    static class PingCallback extends BaseHttpCallback {
        private final BaseActivity activity;
        private final CheckNetworkActivity checker;
        private final PingTarget target;

        PingCallback(BaseActivity activity, CheckNetworkActivity checker, PingTarget target) {
            this.activity = activity;
            this.checker = checker;
            this.target = target;
        }

        @Override
        public void parseResult(String result) {
            // Any successful response counts as reached; the body itself is not inspected.
            target.success = true;
            report("ok");
        }

        @Override
        public void onFailure2(ApiResultException apiException) {
            target.success = false;
            report(apiException.getMessage());
        }

        private void report(String status) {
            // Elapsed time is taken when the callback runs; for example, a start at 1000 ms and a
            // reply at 1250 ms gives "host  ok  250 ms".
            target.lastCost = System.currentTimeMillis() - target.startTime;
            String line = target.host + "  " + status + "  " + target.lastCost + " ms";
            AppLog.debug("ping result: " + line);
            // Once the activity is finishing, only the log line is written and the views are left
            // alone.
            if (activity.isFinishing()) {
                return;
            }
            synchronized (checker.lock) {
                checker.output.append(line).append('\n');
                // The full buffer is rewritten each time, so the text shows every line collected
                // since the last click.
                checker.resultText.setText(checker.output.toString());
            }
        }
    }
}
