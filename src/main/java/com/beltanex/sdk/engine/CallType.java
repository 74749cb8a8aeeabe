/*
 * Keeps one process-wide call mode in a static AtomicInteger: the changeTo methods overwrite it,
 * and the is methods and getStateName read it. No transition is checked, so any mode can follow
 * any other and the last write wins.
 */
package com.beltanex.sdk.engine;

import com.beltanex.sdk.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public class CallType {

    /**
     * Each mode carries an int code. Channel uses -1 and the others use 0 to 3, and getStateName
     * switches on these same literal codes.
     */
    private enum State {
        Idle(0),
        Peer(1),
        Pstn(2),
        Incoming(3),
        Channel(-1);

        final int value;

        State(int value) {
            this.value = value;
        }
    }

    /**
     * Starts at Idle's code, 0, so isIdle is true before any change call. Atomic reads and writes
     * let threads share the value without locking.
     */
    private static AtomicInteger state = new AtomicInteger(State.Idle.value);

    public static void changeToIdle() {
        Logger.logDebug("--------------------->>> CallType changeToIdle");
        state.getAndSet(State.Idle.value);
    }

    public static void changeToIncoming() {
        Logger.logDebug("--------------------->>> CallType changeToIncoming");
        state.getAndSet(State.Incoming.value);
    }

    public static void changeToPstn() {
        Logger.logDebug("--------------------->>> CallType changeToPstn");
        state.getAndSet(State.Pstn.value);
    }

    public static void changeToPeer() {
        Logger.logDebug("--------------------->>> CallType changeToPeer");
        state.getAndSet(State.Peer.value);
    }

    public static void changeToChannel() {
        Logger.logDebug("--------------------->>> CallType changeToChannel");
        state.getAndSet(State.Channel.value);
    }

    public static boolean isIdle() {
        return state.get() == State.Idle.value;
    }

    public static boolean isPstn() {
        return state.get() == State.Pstn.value;
    }

    public static boolean isPeer() {
        return state.get() == State.Peer.value;
    }

    public static boolean isChannel() {
        return state.get() == State.Channel.value;
    }

    /**
     * Maps the stored code back to a lowercase name by literal value, so these cases must stay in
     * step with the enum codes. For example, Channel stores -1 and yields "channel". Incoming has
     * no is method, so this is the only reader that tells it apart.
     */
    public static String getStateName() {
        switch (state.get()) {
            case -1:
                return "channel";
            case 0:
                return "idle";
            case 1:
                return "peer";
            case 2:
                return "pstn";
            case 3:
                return "incoming";
            default:
                return "unknown";
        }
    }
}
