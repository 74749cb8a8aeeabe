/*
 * Singleton that places, answers and ends calls through the SIP core and passes call events to
 * every registered FYCallListener. directCall, networkCall and callback check their arguments,
 * reset the per-call fields and hand a request to CallRequests with this object as the
 * CallCallback. onTaskSuccess stores the returned call id and target number, then either starts
 * the CallFlowManager prober, whose finish callback dials, or dials straight away. The nested
 * CallStateListener, attached by init, receives SIP state changes, drops those for a different
 * call id and turns the rest into listener callbacks on the main thread. The fields callId,
 * number, targetNumber, alerting and stopCallFlow are shared by these paths and cleared together
 * by resetCallState.
 */
package com.beltanex.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.beltanex.base.FYSipManager;
import com.beltanex.base.MainThread;
import com.beltanex.base.NetworkUtil;
import com.beltanex.core.CallDirection;
import com.beltanex.core.FYSipAddress;
import com.beltanex.core.FYSipCall;
import com.beltanex.core.FYSipCallParams;
import com.beltanex.core.FYSipCore;
import com.beltanex.core.FYSipCoreListenerBase;
import com.beltanex.sdk.task.CallCallback;
import com.beltanex.sdk.task.CallIdResult;
import com.beltanex.sdk.task.CallRequests;
import com.beltanex.sdk.task.CallResult;
import com.beltanex.sdk.task.OutgoingResult;
import com.beltanex.sdk.task.TaskNames;
import com.beltanex.sdk.task.TaskResult;
import com.beltanex.sdk.util.AppForeground;

import java.util.ArrayList;
import java.util.List;

/**
 * Publicly available methods used to manage calls.
 *
 */
public class FYCall implements CallCallback {

	/**
	 * Accepted values of the showNumber argument; checkCallArgs and callback reject any other
	 * value with an error.
	 */
	public static final int SHOW_NUMBER_DEFAULT = 0;
	public static final int SHOW_NUMBER_ON = 1;
	public static final int SHOW_NUMBER_OFF = 2;
	
	/**
	 * Set by init and passed to CallRequests, CallFlowManager and NetworkUtil, so init must run
	 * before any call request.
	 */
	Context context;
	/**
	 * Id of the call being tracked, filled from task results; while it is non-null,
	 * handleCallState ignores SIP events for other call ids, and startOutgoingCall will not dial
	 * while it is empty.
	 */
	String callId;
	/**
	 * Number given to the last request; for outgoing SIP calls it is reported to listeners in
	 * place of the SIP peer name.
	 */
	private String number;
	/**
	 * Set only by endCall, so that a call request succeeding after the call was ended does not
	 * start the prober.
	 */
	private boolean stopCallFlow = false;
	
	/**
	 * Static list shared by all notifications; every access synchronizes on it, and null entries
	 * are skipped when notifying.
	 */
	static List<FYCallListener> listeners = new ArrayList<FYCallListener>();
	
	/**
	 * True after the first ringing or early-media event of a call, so onCallAlerting fires once
	 * per call.
	 */
	private boolean alerting;
	/**
	 * SIP target taken from the task result and dialed by the prober callback.
	 */
	String targetNumber;
	
	/**
	 * Holder idiom: the instance is created on the first call to instance(), and class
	 * initialization makes that creation thread-safe.
	 */
	private static final class InstanceHolder {
		static final FYCall instance = new FYCall();
	}
	private FYCall() {  }
	public static FYCall instance(){
		return InstanceHolder.instance;
	}
	
	/**
	 * Runs when the prober finishes; the loss rate is not used, the stored target number is
	 * dialed, and then the listener is cleared on CallFlowManager.
	 */
	private ProbeCallback proberListener = new ProbeCallback() {		
		
		@Override
		public final void onProbeFinished(int lossRate) {
			FYSdkLogger.verbose();
			startOutgoingCall(targetNumber);
			CallFlowManager.getInstance(context).setListener(null);
		}
	};
	
	private CallStateListener sipListener = new CallStateListener();
	/**
	 * SIP core listener attached by init; each handler runs its work inline on the main thread or
	 * posts it there, so listener callbacks run on the main thread.
	 */
	final class CallStateListener extends FYSipCoreListenerBase {

		@Override
		public final void callState(FYSipCore lc, final FYSipCall call, final FYSipCall.State state, final String message) {
			
			if(AppForeground.isMainThread())
				handleCallState(call, state, message);
			else{
				MainThread.post(new Runnable() {
					@Override
					public void run() {
						handleCallState(call, state, message);
					}
				});
			}
		}

		
		@Override
		public final void dtmfReceived(FYSipCore lc, FYSipCall call, final int dtmf) {	
			
			FYSdkLogger.trace();
			// Listeners are notified once, on the main thread
			if(AppForeground.isMainThread())
			{
				synchronized (FYCall.listeners) {
					for(FYCallListener listener : FYCall.listeners){
						if(listener != null ){
							// The int DTMF code is cast straight to a char, so 49 becomes '1'.
							listener.onDtmfReceived((char)dtmf);
						}
					}
				}
			}
			else
			{
				MainThread.post(new Runnable() {
					
					@Override
					public void run() {
						synchronized (FYCall.listeners) {
							for(FYCallListener listener : FYCall.listeners)
								if(listener != null )
									listener.onDtmfReceived((char)dtmf);
						}
					}
				});
			}
				
		}

		
		/**
		 * Filters by call id, works out the number to report, then maps the SIP state to one
		 * listener callback. While callId is null every call passes the filter, which is how
		 * incoming calls reach listeners.
		 */
		final void handleCallState(FYSipCall call, final FYSipCall.State state, final String msg) {
			String currentCallId = call.getCallId();
			if(callId != null && !callId.equals(currentCallId)){
				FYSdkLogger.trace();
				new StringBuilder("<FYCall> Not this call, sCallId:").append(callId);
				FYSdkLogger.trace();
				return;
			}
			String peerName = "";
			FYSipAddress remoteAddr = call.getRemoteAddress();
			if(remoteAddr != null)
				peerName = remoteAddr.getDisplayName();
			
			// With no display name, the URI is used with the scheme and host removed, e.g.
			// sip:1001@host gives 1001.
			if(peerName == null) {
				peerName = remoteAddr.asStringUriOnly();
				if(peerName.contains("sip:"))
					peerName = peerName.replace("sip:", "");
				if(peerName.contains("@"))
					peerName = peerName.split("@")[0];
			}
			
			String callerNumber = peerName;

            // For outgoing calls, the number the app asked for is reported instead of the SIP peer
            // name.
            if(call.getDirection() == CallDirection.OUTGOING && number != null && !TextUtils.isEmpty(number))
                callerNumber = number;
			
			new StringBuilder("call state=").append(state).append(", peerName=").append(peerName).append(" msg:").append(msg);
			FYSdkLogger.trace();
			FYSdkLogger.trace();
			FYSdkLogger.info("FYCall", "callState:" + state + ", message:" + msg);
			
			if(state == FYSipCall.State.OutgoingInit) {
				synchronized (listeners) {
					for(FYCallListener listener : listeners) {
						if(listener != null )
							listener.onOutgoingCall(number);
					}
				}
			}
			else if(state == FYSipCall.State.IncomingReceived){
				
				// Marks the call type and stops any prober run that an outgoing request started
				// before listeners hear of the incoming call.
				FYCallType.set(FYCallType.INCOMING);
				CallFlowManager.getInstance(context).stop();
				synchronized (listeners) {
					for(FYCallListener listener : listeners) {
						if(listener != null )
							listener.onIncomingCall(callerNumber);
					}
				}

				
			}
			else if(state == FYSipCall.State.Error) {
				// Known SIP reason texts are matched case-insensitively to fixed error codes,
				// except "Not Online", which must match exactly; any other text gives a generic
				// code with sub-code 30100 and the raw message.
				if("Call declined".equalsIgnoreCase(msg)) {
					postError(302202, null);
				}
				else if("Not Online".equals(msg)) {
					postError(302201, null);
				}
				else if("Request Timeout".equalsIgnoreCase(msg)) {
					postError(302204, null);
				}
				else if("Busy here".equalsIgnoreCase(msg)) {
					postError(302203, null);
				}
				else if("Forbidden".equalsIgnoreCase(msg)) {
					postError(302206, null);
				}
				else if("Temporarily unavailable".equalsIgnoreCase(msg)) {
					postError(302207, null);
				}
				else if("Interval too brief".equalsIgnoreCase(msg)) {
					postError(302205, null);
				}
				else if("Request terminated".equalsIgnoreCase(msg)) {
					postError(302208, null);
				}
				else if("Not Found".equalsIgnoreCase(msg)) {
					postError(302209, null);
				}
				else if("Payment Required scs;cause=2;text=\"no balance\"".equalsIgnoreCase(msg))
				{
					postError(302210, null);
				}
				else {
					FYSdkLogger.warn("call", "handleCallFailed:" + msg);
					postError(302101, 30100, msg);
				}
			}
			else if(state == FYSipCall.State.CallEnd) {
				// A decline that arrives as a call end is reported as a failure with the same code
				// as in the Error branch, and onCallEnd is not sent.
				if("Call declined".equalsIgnoreCase(msg))
					postError(302202, null);
				else{
					synchronized (listeners) {
						for(FYCallListener listener : listeners) {
							if(listener != null )
								listener.onCallEnd();
						}
					}
				}
			}
			else if(state == FYSipCall.State.StreamsRunning){
				
				
			}
			else if(state == FYSipCall.State.Connected) {
				synchronized (listeners) {
					for(FYCallListener listener : listeners) {
						if(listener != null )
							listener.onCallRunning(callerNumber);
					}
				}
				
			}
			else if(state == FYSipCall.State.OutgoingEarlyMedia ||
					state == FYSipCall.State.OutgoingRinging) {
				// Early media and ringing both count as alerting; the flag is cleared only by
				// resetCallState.
				if(alerting) {
					AppForeground.handleRepeatedAlerting(context);
				}
				else {
					alerting = true;
					synchronized (listeners) {
						for(FYCallListener listener : listeners) {
							if(listener != null )
								listener.onCallAlerting(callerNumber);
						}
					}
				}
			}
			else if(state == FYSipCall.State.CallReleased){
				// Release clears the per-call fields so the next call's events pass the call-id
				// filter, and turns registration off through FYClient.
				resetCallState(null, false);
				FYClient.instance().setRegisterEnabled(false);
			}
		}
	};
	
	/**
	 * Uses sub-code 0, then hands the error to onCallFailed of each listener.
	 */
	private static void postError(int errorCode, String msg) {
		postError(errorCode, 0, msg);
	}
	
	private static void postError(int errorCode, int subErrorCode, String msg) {
		FYError error = new FYError(errorCode, subErrorCode, msg);
		notifyCallFailed(error);
	}
	
	private static void notifyCallFailed(FYError error) {
		synchronized (listeners) {
			for(FYCallListener listener : listeners) {
				if(listener != null)
					listener.onCallFailed(error);
			}
		}
	}
	
	/**
	 * Request methods pass the new number, endCall passes stopCall true, and release and reject
	 * pass null and false.
	 */
	private void resetCallState(String num, boolean stopCall) {
		callId = null;
		number = num;
		targetNumber = null;
		stopCallFlow = stopCall;
		alerting = false;
	}
	
	/**
	 * Checks in order: SIP core ready, non-empty number, valid showNumber, no current call. Only
	 * the first failure is reported, and a failed sanity check is only logged, so listeners hear
	 * nothing in that case.
	 */
	private static boolean checkCallArgs(String number, int showNumber) {
		boolean result = true;
		if (!FYSipManager.sanityCheck()) {
			FYSdkLogger.info("FYCall", "checkCallArgs() sanityCheck false");
			result = false;
		}
		else if(TextUtils.isEmpty(number)) {
			postError(302102, null);
			result = false;
		}
		else if(showNumber != SHOW_NUMBER_DEFAULT && showNumber != SHOW_NUMBER_ON && showNumber != SHOW_NUMBER_OFF) {
			postError(302103, null);
			result = false;
		}
		else  {
			FYSipCore lc = FYSipManager.getLc();
			FYSipCall call = lc.getCurrentCall();
			if(call!= null ) {
				FYSdkLogger.warn("Already have a call, can not call out.");
				postError(302106,  null);
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Set listener for call state change event.
	 * @param listener Instance of FYCallListener.
	 */
	public static void addListener(FYCallListener listener) {
		// A listener already present is removed and added again, so it appears once and moves to
		// the end of the notification order.
		if(listener != null) {
			synchronized (listeners) {
				if(listeners.contains(listener)) {
					FYSdkLogger.verbose();
					listeners.remove(listener);
				}
				listeners.add(listener);
					
			}
				
		}
		else{
			FYSdkLogger.warn("FYCallListener add failed, listener is null.");
		}
	}
	
	/**
	 * Remove call state change listener.
	 * @param listener Instance of FYCallListener.
	 */
	public static void removeListener(FYCallListener listener) {
		
		synchronized (listeners) {

			listeners.remove(listener);
		}
	}
	
	/**
	 * Initialize callback message listener.
	 * @param context Context used by the call methods.
	 */
	public void init(Context context) {
		// Removing before adding keeps sipListener from being registered twice when init runs
		// again. If the core does not exist yet, nothing is attached and SIP events will not reach
		// this class.
		this.context = context;
		FYSipCore lc = FYSipManager.getCoreOrNull();
		if( lc != null){
			lc.removeListener(sipListener);
			lc.addListener(sipListener);
		}
	}
	
	/**
	 * Used for callback and voice-message errors; call errors go through notifyCallFailed instead.
	 */
	private static void notifyCallbackFailed(FYError error) {
		synchronized (listeners) {
			for(FYCallListener listener : listeners) {
				if(listener != null)
					listener.onCallbackFailed(error);
			}
		}
	}
	
	private static void notifyCallbackSuccessful() {
		synchronized (listeners) {
			for(FYCallListener listener : listeners) {
				if(listener != null)
					listener.onCallbackSuccessful();
			}
		}
	}
	
	/**
	 * Initiate a call to target number.
	 * @param number phone number
	 * @param showNumber show number type.
	 * @param isRecord Whether record the conversation.
	 * @param extraData extra data sent with the request.
	 */
	public void directCall(String number, int showNumber, boolean isRecord, String extraData) {
		FYSdkLogger.info("FYCall", "invoke directCall(), number:"+number+", showNumberType:"+showNumber+", isRecord:"+isRecord + ", extraData:"+extraData);
		// Unlike callback, this needs a ready SIP core, no current call and a live client
		// connection; the result comes back through onTaskSuccess or onTaskFailed.
		if(checkCallArgs(number, showNumber)){
			if (!FYClient.isConnected()) {
				postError(302104,  null);
			}
			else {
				resetCallState(number, false);
				FYCallType.set(FYCallType.DIRECT);
				CallRequests.requestDirectCall(context, this, number, showNumber, isRecord, extraData);
			}
		}
	}
	
	/**
	 * Initiate a network call to target account.
	 * @param number account id
	 * @param showNumber show number type.
	 * @param isRecord Whether record the conversation.
	 * @param extraData extra data sent with the request.
	 */
	public void networkCall(String number, int showNumber, boolean isRecord, String extraData) {
		FYSdkLogger.info("FYCall", "invoke networkCall(), fyAccountId:"+number+", showNumberType:"+showNumber+", isRecord:"+isRecord + ", extraData:"+extraData);
		// Same checks and flow as directCall; only the call type and the request differ.
		if(checkCallArgs(number, showNumber)){
			if (!FYClient.isConnected()) {
				postError(302104,  null);
			}
			else {
				resetCallState(number, false);
				FYCallType.set(FYCallType.NETWORK);
				CallRequests.requestNetworkCall(context, this, number, showNumber, isRecord, extraData);
			}
		}
	}
	
	/**
	 * Leaves the call state untouched; an empty target is reported through onCallbackFailed.
	 */
	public void sendVoiceMessage(String target, String extraData) {
		FYSdkLogger.info("FYCall", "invoke sendVoiceMessage(), fyAccountId:"+target+", extraData:"+extraData);
		if (TextUtils.isEmpty(target)) {
			notifyCallbackFailed( new FYError(303000, 0));
		}
		else {
			CallRequests.requestVoiceMessage(context, this, target, extraData);
		}
		
	}
	
	/**
	 * Make a callback.
	 * @param number phone number.
	 * @param showNumber show number type.
	 * @param isRecord Whether record the conversation.
	 * @param extraData extra data sent with the request.
	 */
	public void callback(String number, int showNumber, boolean isRecord, String extraData){
		
		FYSdkLogger.info("FYCall", "invoke callback(), number:"+number+", showNumberType:"+showNumber+", isRecord:"+isRecord+", extraData:"+extraData);
		// No SIP-core or connection check here, and errors go to onCallbackFailed rather than
		// onCallFailed.
		if(TextUtils.isEmpty(number)) {
			notifyCallbackFailed( new FYError(302102,  0));
		}
		else if(showNumber != SHOW_NUMBER_DEFAULT && showNumber != SHOW_NUMBER_ON && showNumber != SHOW_NUMBER_OFF) {
			notifyCallbackFailed( new FYError(302103,  0));
		}
		else{
			resetCallState(number, false);
			CallRequests.requestCallback(context, this, number, showNumber, isRecord, extraData);
		}
	}
	
	/**
	 * Check whether in call.
	 * @return true or false
	 */
	public boolean isInCall() {
		// Any exception from the SIP layer counts as not being in a call.
		try{
			FYSipCore lc = FYSipManager.getLc();
			return lc == null ? false : lc.isIncall();
		}catch(Exception ex){
			return false;
		}
		
	}
	
	/**
	 * End current call.
	 */
	public void endCall() {
		FYSdkLogger.info("FYCall", "invoke endCall():"+callId);

        if (!FYSipManager.sanityCheck()) {
                FYSdkLogger.info("FYCall", "endCall() sanityCheck false");
        } else {
            // Reset with stopCall true first, so a request still pending does not start the prober
            // when it succeeds; with no current call, every call is terminated.
            resetCallState(null, true);
            FYSipCore lc = FYSipManager.getLc();
                    FYSipCall currentCall = lc.getCurrentCall();
                    if(currentCall != null )
                            lc.terminateCall(currentCall);
                    else {
                            FYSdkLogger.info("FYCall", "currentCall is null, end all calls!");
                            lc.terminateAllCalls();
                    }
        }
	}
	
	/**
	 * Current callId.
	 * @return callId 
	 */
	public String getCallId() {
		return callId;
	}
	
	/**
	 * Rejects a call.
	 */
	public void rejectCall() {
		FYSdkLogger.info("FYCall", "invoke rejectCall()");

        if (!FYSipManager.sanityCheck()) {
                FYSdkLogger.info("FYCall", "rejectCall() sanityCheck false");
        } else {
            // Same as endCall except that stopCallFlow stays false.
            resetCallState(null, false);
            FYSipCall currentCall = FYSipManager.getLc().getCurrentCall();
            if(currentCall != null) {
                    FYSipManager.getLc().terminateCall(currentCall);
            }
            else {
                    FYSdkLogger.info("FYCall", "Current call is null, reject all calls.");
                    FYSipManager.getLc().terminateAllCalls();
            }
        }
	}
	
	/**
	 * Answers a call.
	 */
	public void answerCall() {
		FYSdkLogger.info("FYCall", "invoke answerCall().");

        if (!FYSipManager.sanityCheck()) {
                FYSdkLogger.info("FYCall", "answerCall() sanityCheck false");
        } else {
            FYSipCall currentCall = null;

            FYSipCore lc = FYSipManager.getLc();
            currentCall = lc.getCurrentCall();

            // With no current call, all calls are scanned for one in IncomingReceived; if several
            // match, the last one in the array is answered.
            if (currentCall == null) {
                    FYSipCall[] calls = lc.getCalls();
                    for (FYSipCall call : calls) {
                            if (call != null && FYSipCall.State.IncomingReceived == call.getState()) {
                                    currentCall = call;
                            }
                    }
            }

            if (currentCall == null) {
                    FYSdkLogger.warn("There's no call to answer.");
                    postError(302105,  null);
            } else {
                // Audio only; low-bandwidth mode is turned on when NetworkUtil does not report a
                // fast network.
                FYSipCallParams params = lc.createDefaultCallParameters();
                params.setVideoEnabled(false);
                if(!NetworkUtil.isFastNetwork(context)){
                    params.enableLowBandwidth(true);
                    FYSdkLogger.trace();
                }
                // A failed accept is only logged; listeners are not notified.
                if (!FYSipManager.getInstance().acceptCall(currentCall, params)) {
                        FYSdkLogger.info("FYCall", "Answer call failed");
                }
            }
        }
	}
	
	/**
	 * Mutes or un-mutes the microphone.
	 * 
	 * @param enabled true to mute the microphone, false to un-mute it.
	 */
	public void setMuteEnabled(boolean enabled) {
		try{
			FYSdkLogger.info("FYCall", "setMuteEnabled:"+enabled);
			// Ignored when not in a call.
			if (isInCall()) {
				FYSipCore lc = FYSipManager.getLc();
				lc.muteMic(enabled);
			}
		}
		catch(Exception ex){
			FYSdkLogger.error("setMute error:"+ex.getMessage());
		}
	}
	
	/**
	 * Whether the microphone is muted.
	 * 
	 * @return true if the microphone is muted, false otherwise.
	 */
	public boolean isMuted() {
        // Reports false when the SIP core is not ready.
        if (!FYSipManager.sanityCheck()) {
                FYSdkLogger.info("FYCall", "isMuted() sanityCheck false");
                return false;
        }

        FYSipCore lc = FYSipManager.getLc();
        return lc.isMicMuted();
	}
	
	/**
	 * Enables or disables the speaker.
	 * 
	 * @param enabled true to use the speaker, false otherwise.
	 */
	public void setSpeakerEnabled(boolean enabled) {
		try{
			FYSdkLogger.info("FYCall", "setSpeakerEnabled:" + enabled);
			// Ignored when not in a call; otherwise audio is routed to the speaker or the
			// receiver.
			if (isInCall()) {
				if(enabled) 
					FYSipManager.getInstance().routeAudioToSpeaker();
				else 
					FYSipManager.getInstance().routeAudioToReceiver();
			}
		}
		catch(Exception ex){
			FYSdkLogger.error("setSpeaker error:"+ex.getMessage());
		}
	}
	
	/**
	 * Whether the speaker is enabled.
	 * 
	 * @return true if the speaker is enabled, false otherwise.
	 */
	public boolean isSpeakerEnabled() {
        if (!FYSipManager.sanityCheck()) {
                FYSdkLogger.info("FYCall", "isSpeakerEnabled sanityCheck false");
                return false;
        }

        FYSipCore lc = FYSipManager.getLc();
        return lc.isSpeakerEnabled();	
	}
	
	/**
	 * Stop ring.
	 */
	public void stopRinging() {
		
		FYSdkLogger.info("FYCall", "invoke stopRinging()");
		if(isInCall()) {
			FYSipManager sip = FYSipManager.getInstance();
			if(sip != null)
				sip.stopRinging();
		}
		else {
			FYSdkLogger.warn("Not incall, can not stop ring.");
		}
		
	}
	
	/**
	 * Send Dtmf value.
	 * @param dtmf value of dtmf
	 */
	public void sendDtmf(char dtmf) {
		
		FYSdkLogger.info("FYCall", "invoke sendDtmf():"+dtmf);
        if (!FYSipManager.sanityCheck()) {
                FYSdkLogger.info("FYCall", "sendDtmf() sanityCheck false");
        } else {
            FYSipCore lc = FYSipManager.getLc();
            lc.sendDtmf(dtmf);
            // Sends the tone to the far end and also plays it locally.
            lc.playDtmf(dtmf, 100);
        }
	}

	@Override
	public void onTaskFailed(final int taskId, FYError error) {
		new StringBuilder().append(TaskNames.getName(taskId)).append(", onTaskFaied");
		FYSdkLogger.verbose();
		
		// Failures of task 64 go to onCallFailed and those of task 65 to onCallbackFailed; other
		// task ids are only logged.
		switch (taskId) {
			case 64:
				notifyCallFailed(error);
				break;
				
			case 65:
				notifyCallbackFailed(error);
				break;
			default:
				new StringBuilder("onTaskFaied, unknow task:").append(TaskNames.getName(taskId));
				FYSdkLogger.debug();
				break;
		}
	}

	@Override
	public void onTaskSuccess(final int taskId,	TaskResult result) {
		new StringBuilder().append(TaskNames.getName(taskId)).append(", onTaskSuccess");
		FYSdkLogger.verbose();
		
		switch (taskId) {
			case 64:
				// If endCall ran after the request, the returned result is dropped and no prober
				// starts.
				if(!stopCallFlow ){
					CallResult callResult = (CallResult)result;
					callId = callResult.getCallId();
					targetNumber = callResult.getTargetNumber();
					// The prober runs first; its onProbeFinished callback then dials targetNumber.
					CallFlowManager.getInstance(context).setListener(proberListener).start();
				}
				else {
					FYSdkLogger.warn("FYCall","mStopCallFlow true, don't start prober for call");
				}
				break;
				
			case 65:
				// Stores the call id and reports success; this path places no SIP call.
				CallIdResult resultReq = (CallIdResult)result;
				callId = resultReq.getCallId();
				notifyCallbackSuccessful();
				break;
				
			case 68:
				// Dials at once, without running the prober.
				OutgoingResult outgoingResult = (OutgoingResult)result;
				callId = outgoingResult.getCallId();
				targetNumber = outgoingResult.getTargetNumber();
				startOutgoingCall(targetNumber);
				break;
			default:
				new StringBuilder("onTaskSuccess, unknow task:").append(TaskNames.getName(taskId));
				FYSdkLogger.debug();
				break;
		}
	}
	
	/**
	 * Needs a ready SIP core, a connection and a non-empty callId; an empty callId, as left by
	 * endCall or release, stops here quietly. The dial is posted to the main thread with the
	 * target passed twice, and callId is read when the runnable runs, not when it is posted.
	 */
	final void startOutgoingCall(final String targetCalled) {
		if (!FYSipManager.sanityCheck()) {
			postError(302101, 30101, null);
			return;
		}
		
		if (!FYClient.isConnected()) {
			postError(302104, null);
			return;
		}
		
		if (TextUtils.isEmpty(callId)) {
			FYSdkLogger.warn("FYCall","mStopCallFlow true, don't start outgoingCall");
			return ;
		}
		
		FYSdkLogger.info("FYCall", "SIP NewOutgoingCall, number:" + targetCalled + ", callId:" + callId);
		MainThread.post(new Runnable() {
			
			@Override
			public void run() {
				FYSipManager.getInstance().newOutgoingCall(targetCalled, targetCalled, callId);
			}
		});
	}
}
