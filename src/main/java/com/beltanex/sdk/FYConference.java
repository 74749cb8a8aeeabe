/*
 * Creates or joins a conference and reports its progress to static listeners. createConference and
 * joinConference reset the state and set call type 5, then send a request with this object as
 * callback. A successful result stores the call id and number, then starts CallFlowManager with
 * probeListener. When the probe reports back, the outgoing SIP call is placed on a posted runnable
 * unless endConference has set stopCallFlow. coreListener, registered by init, keeps only core
 * call-state events whose call id matches the stored one and maps them to listener callbacks. init
 * must run first, since the requests and the call flow use its context.
 */
package com.beltanex.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.beltanex.base.FYSipManager;
import com.beltanex.base.ThreadUtil;
import com.beltanex.core.FYSipCall;
import com.beltanex.core.FYSipCore;
import com.beltanex.core.FYSipCoreListenerBase;
import com.beltanex.sdk.task.CallCallback;
import com.beltanex.sdk.task.CallRequests;
import com.beltanex.sdk.task.ConferenceJoinResult;
import com.beltanex.sdk.task.ConferenceTaskResult;
import com.beltanex.sdk.task.TaskNames;
import com.beltanex.sdk.task.TaskResult;
import com.beltanex.sdk.util.AppForeground;

import java.util.ArrayList;

public class FYConference implements CallCallback {

    Context context;
    /**
     * Every notify method loops over a copy, so listeners may change the list during a callback;
     * addListener does not check for duplicates, so a listener added twice gets each event twice.
     */
    private static ArrayList<FYConferenceListener> listeners = new ArrayList<FYConferenceListener>();
    private String conferenceId;
    /**
     * Core events are matched against this id; while it is null or empty, every call-state event
     * is ignored.
     */
    String callId;
    String outgoingNumber;
    private FYConference() {
    };

    private static class InstanceHolder {
        static final FYConference instance = new FYConference();
    }

    /**
     * Set only by endConference through reset. It is checked when create succeeds, when the probe
     * result arrives and again inside the posted runnable.
     */
    boolean stopCallFlow = false;

    final void notifyJoinSuccessful() {
        for (FYConferenceListener listener : new ArrayList<FYConferenceListener>(listeners)) {
            if (listener != null) {
                listener.onConferenceJoinSuccessful(conferenceId);
            }
        }
    }

    static void notifyFailed(FYError error) {
        for (FYConferenceListener listener : new ArrayList<FYConferenceListener>(listeners)) {
            if (listener != null) {
                listener.onConferenceFailed(error);
            }
        }
    }

    static void notifyRunning() {
        for (FYConferenceListener listener : new ArrayList<FYConferenceListener>(listeners)) {
            if (listener != null) {
                listener.onConferenceRunning();
            }
        }
    }

    static void notifyEnd() {
        for (FYConferenceListener listener : new ArrayList<FYConferenceListener>(listeners)) {
            if (listener != null) {
                listener.onConferenceEnd();
            }
        }
    }

    /**
     * Clears the call id and number together, so events still in flight for the old call no longer
     * match.
     */
    private void reset(String conferenceId, boolean stop) {
        callId = null;
        this.conferenceId = conferenceId;
        outgoingNumber = null;
        this.stopCallFlow = stop;
    }

    /**
     * 获取 FYConference 单例
     * @return FYConference
     */
    public static FYConference instance() {
        return InstanceHolder.instance;
    }

    public static void addListener(FYConferenceListener listener) {
        if (listener != null) {
            listeners.add(listener);
        } else {
            FYSdkLogger.info("FYConferenceListener add failed, listener is null.");
        }
    }

    public static void removeListener(FYConferenceListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        } else {
            FYSdkLogger.info("FYConferenceListener remove failed, listener is null.");
        }
    }

    public void init(Context ctx) {
        context = ctx.getApplicationContext();
        // Removing before adding keeps a single registration when init is called again. If no core
        // exists yet, no listener is registered, and call-state events are never received.
        FYSipCore lc = FYSipManager.getLcOrNull();
        if (lc != null) {
            lc.removeListener(coreListener);
            lc.addListener(coreListener);
        }
    }

    @Override
    public final void onTaskFailed(int taskName, FYError error) {
        new StringBuilder().append(TaskNames.getName(taskName)).append(", onTaskFaied");
        FYSdkLogger.debug();
        switch (taskName) {
        // Both request tasks fail the same way, through onConferenceFailed.
        case 69:
        case 70:
            notifyFailed(error);
            break;

        default:
            new StringBuilder("onTaskFaied, unknow task:").append(TaskNames.getName(taskName));
            FYSdkLogger.warn();
            break;
        }
    }

    @Override
    public final void onTaskSuccess(int taskName, TaskResult result) {
        new StringBuilder().append(TaskNames.getName(taskName)).append(", onTaskSuccess");
        FYSdkLogger.debug();
        switch (taskName) {
        case 69:
            // Only the create path checks this flag; a join result starts the call flow without
            // checking it.
            if( !stopCallFlow ) {
                ConferenceTaskResult ctResult = (ConferenceTaskResult) result;
                // On create the conference id comes from the result; on join it was already set by
                // reset.
                conferenceId = ctResult.getConferenceId();
                callId = ctResult.getCallId();
                outgoingNumber = ctResult.getNumber();
                // The probe callback is set before start, so the result reaches probeListener.
                CallFlowManager.instance(context).setProbeCallback(probeListener).start();
            }else {
                FYSdkLogger.info("FYConference", "mStopCallFlow true, don't start prober for conference");
            }
            break;
        case 70:
            ConferenceJoinResult jResult = (ConferenceJoinResult) result;
            callId = jResult.getCallId();
            outgoingNumber = jResult.getNumber();
            CallFlowManager.instance(context).setProbeCallback(probeListener).start();
            break;

        default:
            new StringBuilder("onTaskSuccess, unknow task:").append(TaskNames.getName(taskName));
            FYSdkLogger.warn();
            break;
        }
    }

	public void createConference(boolean recordEnabled) {
		FYSdkLogger.debug("FYConference",
				"invoke createConference(),, ifRecord:" + recordEnabled);
        // Clears a previous conference and re-arms the flow by setting stopCallFlow to false.
        reset(null, false);
        FYCallType.set(5);
        CallRequests.createConference(context, this, FYClient.instance().getAccountId(), recordEnabled);
    }

    public void endConference() {
        FYSdkLogger.debug("FYConference", "invoke endConference():" + callId);
        if (!FYSipManager.isReady()) {
            FYSdkLogger.debug("FYConference", "endConference() is not ready");
            reset(null, true);
        } else {
            // The flag is set before calls are ended, so a pending probe result or posted runnable
            // sees it and does not place a new call. If there is no current call, all calls are
            // ended.
            reset(null, true);
            FYSipCore lc = FYSipManager.getLc();
            FYSipCall currentCall = lc.getCurrentCall();
            if (currentCall != null) {
                lc.terminateCall(currentCall);
            } else {
                FYSdkLogger.debug("FYConference", "currentCall is null, end all calls!");
                lc.terminateAllCalls();
            }
        }
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public void joinConference(String conferenceId, boolean recordEnabled) {
        FYSdkLogger.debug("FYConference",
                "invoke joinConference(), conferenceId:" + conferenceId + ", ifRecord:" + recordEnabled);
        reset(conferenceId, false);
        FYCallType.set(5);
        CallRequests.joinConference(context, this, conferenceId, recordEnabled);
    }

    private ProbeCallback probeListener = new ProbeCallback() {
        @Override
        public void onProbeResult(int state) {
            FYSdkLogger.debug();
            // The number and call id are copied before posting because reset() may null the fields
            // before the posted task runs.
            final String toAddress = outgoingNumber;
            final String toCallId = callId;

            // Checked now and again inside the runnable, because endConference may run between the
            // post and its execution.
            if( stopCallFlow ) {
                FYSdkLogger.info("FYConference",
                        "mStopCallFlow true, don't start conference");
            }else {
                FYSdkLogger.debug(
                        "FYConference",
                        "SIP NewOutgoingCall, number:" + toAddress
                        + ", callId:" + callId);

                ThreadUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        if (stopCallFlow) {
                            FYSdkLogger.info("FYConference",
                                    "mStopCallFlow true, don't start conference");
                            return;
                        }
                        // The number is passed as both the first and second argument.
                        FYSipManager.getInstance().newOutgoingCall(toAddress, toAddress, toCallId);
                    }
                });
            }
            // Cleared in both branches, so each start of the call flow gives at most one probe
            // result.
            CallFlowManager.instance(context).setProbeCallback((ProbeCallback)null);
        }
    };

    private ConferenceCallListener coreListener = new ConferenceCallListener();
    /**
     * In the foreground an event is handled on the core's callback thread; otherwise the same
     * handling is posted through ThreadUtil and uses the captured final parameters.
     */
    final class ConferenceCallListener extends FYSipCoreListenerBase {
        @Override
        public void callState(FYSipCore lc, final FYSipCall call,
                final FYSipCall.State state, final String msg) {
        	boolean isForeground = AppForeground.isForeground();
        	if( isForeground ) {
        		String fyCallId = call.getCallId();
                // Events from other calls, or arriving when no call id is stored, are dropped.
                if (TextUtils.isEmpty(callId)
                        || !callId.equals(fyCallId)) {
                    new StringBuilder("<FYConference> Not this call, mCallId:").append(callId);
                    FYSdkLogger.debug();
                    return;
                }

                // OutgoingInit reports join success with the stored conference id, Connected
                // reports running, CallEnd reports the end and Error fails with 304003 and the
                // core message. CallReleased resets without notifying anyone, which clears callId
                // so later events are ignored.
                if (state == FYSipCall.State.OutgoingInit) {
                    notifyJoinSuccessful();
                } else if (state == FYSipCall.State.Connected) {
                    notifyRunning();
                } else if (state == FYSipCall.State.CallEnd) {
                    notifyEnd();
                } else if (state == FYSipCall.State.Error) {
                    notifyFailed(new FYError(
                            304003,
                            0,
                            msg));
                } else if (state == FYSipCall.State.CallReleased) {
                    reset(null, false);
                }
        	}else {
        		ThreadUtil.post(new Runnable() {
					@Override
					public void run() {
						String fyCallId = call.getCallId();
		                // The call id is compared when the runnable runs, not when the event
		                // arrived, so a reset in between makes the event be ignored.
		                if (TextUtils.isEmpty(callId)
		                        || !callId.equals(fyCallId)) {
		                    new StringBuilder("<FYConference> Not this call, mCallId:").append(callId);
		                    FYSdkLogger.debug();
		                    return;
		                }
		                
		                if (state == FYSipCall.State.OutgoingInit) {
		                    notifyJoinSuccessful();
		                } else if (state == FYSipCall.State.Connected) {
		                    notifyRunning();
		                } else if (state == FYSipCall.State.CallEnd) {
		                    notifyEnd();
		                } else if (state == FYSipCall.State.Error) {
		                    notifyFailed(new FYError(
		                            304003,
		                            0,
		                            msg));
		                } else if (state == FYSipCall.State.CallReleased) {
		                    reset(null, false);
		                }
					}
				});
        	}
        }
    }


}
