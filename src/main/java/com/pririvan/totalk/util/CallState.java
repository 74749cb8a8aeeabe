/*
 * Process-wide call state held in one static int, with no instances allowed. Callers move the
 * state through the changeTo methods, each of which logs the transition at debug level, and read
 * it through the is methods, getState or getStateName. Nothing checks the previous state, so any
 * transition, including a repeat of the current one, is accepted.
 */
package com.pririvan.totalk.util;

/**
 * description: 通话状态
 */
public class CallState {

    //空闲状态
    public static final int IDLE = 0;
    //有来电
    public static final int INCOMING = 1;
    //主动呼出通话过程中
    public static final int OUTGOING = 2;
    /**
     * Numbered out of sequence with the constants above; of this block only CONNECT has a changeTo
     * method and a name in getStateName.
     */
    public static final int CONNECT = 7;
    public static final int STATE_3 = 3;
    public static final int STATE_4 = 4;
    public static final int STATE_5 = 5;
    public static final int STATE_6 = 6;
    public static final int STATE_8 = 8;
    public static final int STATE_9 = 9;
    public static final int STATE_10 = 10;
    public static final int STATE_11 = 11;
    public static final int ROOM_INCOMING = 12;
    public static final int ROOM_RUNNING = 13;
    public static final int STATE_14 = 14;

    /**
     * Starts at IDLE through the int default of zero; since it is private and only the four
     * changeTo methods write it, only IDLE, INCOMING, OUTGOING and CONNECT can be held here.
     */
    private static int state;

    private CallState() {
    }

    public static boolean isIncoming() {
        return state == INCOMING;
    }

    public static void changeToConnect() {
        AppLog.debug("=== changeToConnect");
        state = CONNECT;
    }

    public static void changeToIdle() {
        AppLog.debug("=== changeToIdle");
        state = IDLE;
    }

    public static void changeToIncoming() {
        AppLog.debug("=== changeToIncoming");
        state = INCOMING;
    }

    public static void changeToOutgoing() {
        AppLog.debug("=== changeToOutgoing");
        state = OUTGOING;
    }

    public static int getState() {
        return state;
    }

    public static String getStateName() {
        switch (state) {
            case IDLE:
                return "idle";
            case INCOMING:
                return "incoming";
            case OUTGOING:
                return "outgoing";
            case CONNECT:
                return "connect";
            default:
                return "unknown";
        }
    }

    public static boolean isConnect() {
        return state == CONNECT;
    }

    public static boolean isIdle() {
        return state == IDLE;
    }

    public static boolean isOutgoing() {
        return state == OUTGOING;
    }
}
