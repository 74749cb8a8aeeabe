package com.beltanex.push;

import android.os.Build;
import android.text.TextUtils;

import java.util.TreeMap;

/**
 * Singleton that registers or removes this device's push token with a server. instance() has no
 * locking, so it is meant to be called from a single thread.
 */
public class FYPushBinder {

	private static FYPushBinder sInstance;
	private FYPushBinder() {};
	public static FYPushBinder instance() {
		if (sInstance == null) {
			sInstance = new FYPushBinder();
		}
		return sInstance;
	}
	
	/**
     * Set TAG name.
     * 
     * @param t The Tag name.
     */
	public void setTag(String t) {
		tag = t;
	}
	
	/**
	 * Static, so the value set through any instance applies to the whole process.
	 */
	static String tag = "fypush";
	
	/**
     * Binds token and appId to Server.
     * 
     * @param url Bind interface url(string).
     * @param appId App id.
     * @param appToken App token, used to sign the request.
     * @param fyAccountId Account id.
     * @param fyAccountPwd Account password, used to sign the request.
     * @param deviceToken Device push token.
     * @param pushType Push type.
     */
    public void bindPushInfo(final String url, String appId, String appToken, String fyAccountId, String fyAccountPwd, String deviceToken, String pushType) {
    	// Any empty argument only logs a warning and returns. No request is sent, and the caller
    	// gets no error back.
    	try {
	    	if (TextUtils.isEmpty(appId)) {
	    		Logger.warn("Can not bind FYPush info, appId is empty.");
	    		return;
	    	}
	    	
	    	if (TextUtils.isEmpty(appToken)) {
	    		Logger.warn("Can not bind FYPush info, appToken is empty.");
	    		return;
	    	}
	    	
	    	if (TextUtils.isEmpty(fyAccountId)) {
				Logger.warn("Can not bind FYPush info, fyAccountId is empty.");
				return;
	    	}
	    	
	    	if (TextUtils.isEmpty(fyAccountPwd)) {
				Logger.warn("Can not bind FYPush info, fyAccountPwd is empty.");
				return;
	    	}
	    	
	    	if (TextUtils.isEmpty(deviceToken)) {
	    		Logger.warn("Can not bind FYPush info, deviceToken is empty.");
	    		return;
	    	}
	    	
	    	if (TextUtils.isEmpty(pushType)) {
	    		Logger.warn("Can not bind FYPush info, pushType is empty.");
	    		return;
	    	}
	    	
	        // A TreeMap keeps the keys sorted, so buildAuth always sees the parameters in the same
	        // order. "au" is added only after signing, so the signature never covers itself.
	        final TreeMap<String, String> map = new TreeMap<String, String>();
	        map.put("appId", appId);
	        map.put("fyAccountId", fyAccountId);
	        map.put("deviceType", Build.BRAND);
	        map.put("deviceToken", deviceToken);
	        map.put("pushType", pushType);
	        map.put("ti", "0");
	        String au = Logger.buildAuth(map, appToken, fyAccountPwd);
	        map.put("au", au);
	        
	        // The request runs on a new thread so the caller is not blocked by network I/O. The
	        // result is only logged, and the catch below does not cover failures inside this
	        // thread.
	        new Thread(new Runnable() {
				@Override
				public void run() {
					String result = PushRequest.send(url, map);
					Logger.info("bindPushInfo res:" + result);
				}
			}).start();
    	} catch (Exception e) {
    		Logger.error("bind FYPush info error", e);
    	}
    }
    
    /**
     * Unbind token and appId to Server.
     * 
     * @param url Bind interface url(string).
     * @param appId App id.
     * @param appToken App token, used to sign the request.
     * @param fyAccountId Account id.
     * @param fyAccountPwd Account password, used to sign the request.
     */
    public void unbindPushInfo(final String url, String appId, String appToken, String fyAccountId, String fyAccountPwd) {
    	try {
	    	if (TextUtils.isEmpty(appId)) {
	    		Logger.warn("Can not unbind FYPush info, appId is empty.");
	    		return;
	    	}
	    	
	    	if (TextUtils.isEmpty(appToken)) {
	    		Logger.warn("Can not unbind FYPush info, appToken is empty.");
	    		return;
	    	}
	    	
	    	if (TextUtils.isEmpty(fyAccountId)) {
	    		Logger.warn("Can not unbind FYPush info, fyAccountId is empty");
	    		return;
	    	}
	    	
	    	if (TextUtils.isEmpty(fyAccountPwd)) {
	    		Logger.warn("Can not unbind FYPush info, fyAccountPwd is empty.");
	    		return;
	    	}
	    	
	        // Unbinding signs only appId and fyAccountId.
	        final TreeMap<String, String> map = new TreeMap<String, String>();
	        map.put("appId", appId);
	        map.put("fyAccountId", fyAccountId);
	        String au = Logger.buildAuth(map, appToken, fyAccountPwd);
	        map.put("au", au);
	        new Thread(new Runnable() {
				@Override
				public void run() {
					String result = PushRequest.send(url, map);
					Logger.info("unbindPushInfo res:" + result);
				}
			}).start();
    	} catch (Exception e) {
    		Logger.error("unbind FYPush info error", e);
    	}
    }	

}
