/*
 * Measures whether four configured server domains answer a GET to their ping path, and how long
 * each takes. onCreate shows the current app and push domains. Each button press clears the shared
 * result buffers under mLock, then starts a thread that starts one more thread per domain, each
 * calling ping. Each ping stamps a start time and sends the request; its completion callback
 * stamps the end time, appends a line under mLock and shows the whole accumulated text. Lines
 * therefore appear in the order the requests finish, not the order they were started.
 */
package com.pririvan.totalk.ui;

import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.config.Constants;
import com.pririvan.totalk.network.Api;
import com.pririvan.totalk.network.ApiException;
import com.pririvan.totalk.network.GetBuilder;
import com.pririvan.totalk.network.StringCallback;
import com.pririvan.totalk.util.Logger;

import java.util.TreeMap;

public class CheckNetworkActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Guards both StringBuilders, because the click handler clears them while several ping
	 * callbacks may append to them.
	 */
	private final Object mLock = new Object();
	private TextView mPingResult;
	private StringBuilder mResultText = new StringBuilder();
	private StringBuilder mLogText = new StringBuilder();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		setContentView(R.layout.activity_check_network);

		findViewById(R.id.btn_test).setOnClickListener(this);
		TextView curDomainText = findViewById(R.id.text_cur_domain);
		mPingResult = findViewById(R.id.text_ping_result);

		AppConfig appConfig = AppConfig.getInstance();
		String appDomain = appConfig.getAppDomain(this);
		String pushDomain = appConfig.getPushDomain(this);
		String formatDomain = appDomain + "\n" + pushDomain;
		curDomainText.setText(formatDomain);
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
	 * Carries one request's timing and outcome from ping into its callbacks; success stays false
	 * unless parseResponse runs.
	 */
	private static class PingRequest {
		long startTime;
		long endTime;
		String host;
		String url;
		boolean success;

		private PingRequest(String host, String path) {
			this.host = host;
			// The path is appended verbatim, so the host must not already end with a slash.
			this.url = host + path;
		}
	}

	@Override
	public void onClick(View v) {
		// Placeholder shown until the first callback replaces it.
		mPingResult.setText("... ...");
		synchronized (mLock) {
			mResultText.delete(0, mResultText.length());
			mLogText.delete(0, mLogText.length());
		}

		// Ping every known server domain, each on its own thread
		Thread starter = new Thread(new Runnable() {
			@Override
			public void run() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						ping(new PingRequest(Constants.getBackupAppDomain(),
								"/ping"));
					}
				}).start();
				new Thread(new Runnable() {
					@Override
					public void run() {
						ping(new PingRequest(Constants.getPrimaryAppDomain(),
								"/ping"));
					}
				}).start();
				new Thread(new Runnable() {
					@Override
					public void run() {
						ping(new PingRequest(Constants.getBackupPushDomain(),
								"/ping"));
					}
				}).start();
				new Thread(new Runnable() {
					@Override
					public void run() {
						ping(new PingRequest(Constants.getPrimaryPushDomain(),
								"/ping"));
					}
				}).start();
			}
		});
		starter.start();
	}

	private void ping(final PingRequest request) {
		Logger.debug("---> ping mUrl " + request.url);

		// Taken before the request is built, so the elapsed time also covers request setup and
		// callback dispatch.
		request.startTime = System.currentTimeMillis();
		((GetBuilder) Api.getGetBuilder().url(request.url))
				.params((TreeMap) null)
				.execute(
						new StringCallback(CheckNetworkActivity.this) {
							@Override
							public void parseResponse(
									final String responseBody) {
								request.success = true;
							}

							@Override
							public void onError(final ApiException exception) {
								request.success = false;
							}

							@Override
							public void onComplete() {
								// Elapsed is end minus start; for example, start 1000 and end 1250
								// gives 250.
								request.endTime = System.currentTimeMillis();
								synchronized (mLock) {
									// Each entry reads like "host\t  true\t  250mm" plus a blank
									// line, and the full buffer is redisplayed, so earlier results
									// stay visible.
									mResultText.append(request.host)
											.append("\t  ")
											.append(request.success)
											.append("\t  ")
											.append(request.endTime
													- request.startTime)
											.append("mm").append("\n\n");
									Logger.debug(mResultText.toString());
									mPingResult
											.setText(mResultText.toString());
								}
							}
						});
	}
}
