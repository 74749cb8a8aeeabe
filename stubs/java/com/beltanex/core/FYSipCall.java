/* Stand-in for the SIP/media engine (native core) behind com.beltanex.core: plain Java, called members only. */
package com.beltanex.core;

public class FYSipCall {
    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
        Connected, StreamsRunning, Pausing, Paused, Resuming, Error, CallEnd, PausedByRemote,
        UpdatedByRemote, Updating, CallReleased
    }

    private final String callId;
    private final CallDirection direction;
    private final FYSipAddress remoteAddress;
    private final FYSipCallParams remoteParams;
    FYSipCallParams currentParams;
    State state = State.Idle;

    FYSipCall(String callId, CallDirection direction, FYSipAddress remoteAddress, FYSipCallParams remoteParams) {
        this.callId = callId;
        this.direction = direction;
        this.remoteAddress = remoteAddress;
        this.remoteParams = remoteParams;
    }

    public String getCallId() {
        return callId;
    }

    public State getState() {
        return state;
    }

    public FYSipAddress getRemoteAddress() {
        return remoteAddress;
    }

    public FYSipCallParams getRemoteParams() {
        return remoteParams;
    }

    public FYSipCallParams getCurrentParams() {
        return currentParams;
    }

    public CallDirection getDirection() {
        return direction;
    }

    @Override
    public String toString() {
        return "FYSipCall[" + callId + ", " + direction + ", " + remoteAddress + ", " + state + "]";
    }
}
