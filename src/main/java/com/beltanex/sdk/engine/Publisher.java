/*
 * Base class for a SIP PUBLISH with a main-thread timeout. publish moves to the main thread,
 * registers the instance as a FYSipManager listener, sends a plain-text body and arms a delayed
 * Handler message. A terminal state in onPublishStateChanged, or the timeout firing, cancels the
 * timer and unregisters the listener. Subclasses get the outcome through onPublishState or
 * onTimeout. destroyPublish nulls timeoutHandler, so after cleanup the same instance schedules no
 * further timeouts.
 */
package com.beltanex.sdk.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.beltanex.base.AsyncRunner;
import com.beltanex.base.CallEventListener;
import com.beltanex.base.FYSipManager;
import com.beltanex.core.FYSipAddress;
import com.beltanex.core.FYSipContentImpl;
import com.beltanex.core.FYSipEvent;
import com.beltanex.core.PublishState;
import com.beltanex.core.SipAddressFactory;
import com.beltanex.sdk.Logger;

abstract class Publisher extends CallEventListener{
	private Handler timeoutHandler;
	private long lastPublishTime;
	
	abstract void onPublishState(PublishState publishState, String data);

	abstract void onTimeout();
	/**
	 * Default timeout in milliseconds, used unless setTimeoutMillis is called before publishing.
	 */
	private long timeoutMillis = 999;

    @Override
	public void onPublishStateChanged(FYSipEvent ev, PublishState state, String data){
		Logger.reportInfo("Publisher, PublishStateChanged:" + state + ", data:" + data);
		// Only Error and Ok stop the timer and unregister. Other states are forwarded while the
		// timeout stays armed.
		if(state == PublishState.Error || state == PublishState.Ok){
			cancelTimeout();
			destroyPublish();
			Logger.logInfo("===>>> Publish finish, duration="+(System.currentTimeMillis() - lastPublishTime));
		}
		onPublishState(state, data);
	}
	
    private void doPublish(String publishTarget, String userId, String eventName, String text){		
		try {
			FYSipManager.getInstance().addListener(this);
			// E.g. user "u" and target "h" give "sip:u@h".
			String toAddress = "sip:" +userId + "@"+publishTarget;
			FYSipAddress to = SipAddressFactory.instance().createAddress(toAddress);
			Logger.logDebug("Create FYSipAddress:" + to + ", vosUserId:" + userId);
			String pub;
			// A CRLF is appended to any non-null body; a null text is sent as null content.
			if (text != null) {
				pub = text + "\r\n";
			}else{
				pub = text;
			}
			byte[] content = (pub == null) ? null : pub.getBytes();
			Logger.reportInfo("Publisher, Publish, send data:" + pub);
			FYSipContentImpl event = new FYSipContentImpl("text", "plain", content, "UTF-8");
			//修改时间
			this.lastPublishTime = System.currentTimeMillis();

			FYSipEvent ev = FYSipManager.getLc().publish(to, eventName, 0, event);
			// If publish returns null, getEventName throws, and the catch reports Error to the
			// subclass.
			Logger.logDebug("FYSipEvent:" + ev + ", "+ev.getEventName());

			Logger.logDebug("Publish current timeout millis:" + this.timeoutMillis);
			scheduleTimeout();

		} catch (Exception e) {
			Logger.reportError("Publisher, Publish error:" + e.getMessage());
			// Errors before or during sending unregister the listener and report Error
			// synchronously, with the exception message as data.
			destroyPublish();
			onPublishState(PublishState.Error, e.getMessage());
		}
	}
	
	void publish( final String publishTarget, final String userId, final String eventName, final String text) {
		// Keeps doPublish on the main thread, the same Looper the timeout Handler uses.
		if (NetUtil.isMainThread()) {
			doPublish(publishTarget, userId, eventName, text);
		} else {
			AsyncRunner.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					doPublish(publishTarget, userId, eventName, text);
				}
			});
		}
	}

	private void cancelTimeout(){
		if (timeoutHandler != null && timeoutHandler.hasMessages(101)) {
            timeoutHandler.removeMessages(101);
        }
	}

	void setTimeoutMillis(long timeout){
		// Values below 100 ms are raised to 100; e.g. 50 becomes 100.
		if (timeout < 100) {
            Logger.logInfo("Publish setTimeOutMills < 100, set to 100.");
            timeout = 100;
        }
		this.timeoutMillis = timeout;
	}
	
	private void scheduleTimeout() {
	    if(timeoutHandler != null) {
			cancelTimeout();
			// Cancelling first leaves at most one pending timeout message.
			timeoutHandler.sendEmptyMessageDelayed(101, timeoutMillis);
		}
    }
	
	private void destroyPublish(){
		try {
			//解注册
			FYSipManager.getInstance().removeListener(this);
			cancelTimeout();
			// With the handler null, later cancelTimeout and scheduleTimeout calls do nothing for
			// this instance.
			timeoutHandler = null;
		} catch (Exception e) {
			Logger.reportError("Publisher, Publish destroy error:" + e.getMessage());
		}
	}
	
	public Publisher(){
		// Bound to the main Looper, so timeouts fire on the main thread whichever thread built the
		// publisher.
		timeoutHandler = new Handler(Looper.getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 101:
					Logger.logWarn("handle Publisher timeout msg");
					// onTimeout runs before cleanup, while the instance is still a registered
					// listener.
					onTimeout();
					destroyPublish();
					break;
				}
			}
		};
	}
}
