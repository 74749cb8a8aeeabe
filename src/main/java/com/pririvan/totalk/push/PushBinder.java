/*
 * Registers and unregisters this device's push token for the signed-in account with the server,
 * and forwards received push payloads to a PushMessageHandler. bindPushInfo and unbindPushInfo
 * both need a non-empty account id from AppConfig, and each sends a POST whose response is
 * ignored. The two send methods post the payload as a Message with code 2 for chat pushes and code
 * 1 for system pushes.
 */
package com.pririvan.totalk.push;

import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import com.pririvan.totalk.App;
import com.pririvan.totalk.cfg.ApiConfig;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.util.AppLogger;
import com.hyphenate.chat.EMClient;

import java.util.TreeMap;

public abstract class PushBinder  {
	public static final String pushAppId = "YOUR_PUSH_APP_ID";
	public static final String pushAppKey = "YOUR_PUSH_APP_KEY";
	public static String huaweiToken;
	public static String pushToken;
	/**
	 * Created as each instance is built, so App.instance() must already be available at that
	 * point.
	 */
	private PushMessageHandler handler = new PushMessageHandler(App.instance());

	/**
	 * @doc 绑定Push Token
	 * @param pushToken
	 * @param pushType
	 */
	public void bindPushInfo(String pushToken, String pushType) {
		try {
			// The Huawei token is stored and handed to EMClient before the account check, so it
			// reaches that client even when no user is signed in. The pushToken parameter shadows
			// the static field of the same name, and this method does not assign that field.
			if (TextUtils.equals(pushType, "huawei") && !TextUtils.isEmpty(pushToken)) {
				huaweiToken = pushToken;
				// 适配华为推送环信，绑定华为TOKEN
				EMClient.getInstance().sendHMSPushTokenToServer(pushToken);
			}
			String userId = AppConfig.getInstance().getAccountId();
			if(TextUtils.isEmpty(userId)) {
				AppLogger.debug("======> userId is empty, can not bind push info.");
				return;
			}
			AppLogger.debug("====>>> bindPushInfo, userId:" + userId + ", deviceToken:" + pushToken + ", pushType:" + pushType);
			// The TreeMap keeps the request parameters ordered by key name.
			TreeMap<String, Object> params = new TreeMap<>();
			params.put("appId", pushAppId);
			params.put("userId", userId);
			params.put("deviceType", Build.BRAND);
			params.put("deviceToken", pushToken);
			params.put("pushType", pushType);

			PostRequest request = ApiHelper.newRequestBuilder()
					.setUrl(ApiUrls.getBindDeviceUrl()).setParams(params);
			request.enqueue(new ResultCallback() {});
		} catch (Exception e) {
			AppLogger.error("bindPushInfo error", e);
		}
	}

	public void sendChatPushMessage(String message) {
		Message msg = handler.obtainMessage();
		msg.what = 2;
		msg.obj = message;
		msg.sendToTarget();
	}

	public void sendSystemPushMessage(String message) {
		Message msg = handler.obtainMessage();
		msg.what = 1;
		msg.obj = message;
		msg.sendToTarget();
	}

	public void unbindPushInfo() {
		try {
			String userId = AppConfig.getInstance().getAccountId();
			if(TextUtils.isEmpty(userId)) {
				AppLogger.warn("======>userId is null, can not unbind push info.");
				return;
			}
			TreeMap<String, Object> params = new TreeMap<>();
			params.put("appId", pushAppId);
			params.put("userId", userId);

			PostRequest request = ApiHelper.newRequestBuilder()
					.setUrl(ApiUrls.getUnbindDeviceUrl()).setParams(params);
			request.enqueue(new ResultCallback() {});
		} catch (Exception e) {
			AppLogger.error("unbindPushInfo error", e);
		}
	}
}
