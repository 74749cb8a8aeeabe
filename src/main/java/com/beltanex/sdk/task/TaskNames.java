/*
 * Maps the numeric task ids, such as those TaskRunner gives its tasks, to task names; any id
 * outside 11 to 22 yields "UnknownTask".
 */
package com.beltanex.sdk.task;

public final class TaskNames {

    public static String taskName(int taskId) {
        switch (taskId) {
            case 11: return "FetchConfigTask";
            case 12: return "JoinChannelTask";
            case 13: return "CalleePrepareTask";
            case 14: return "DialPeerTask";
            case 15: return "DialPstnTask";
            case 16: return "DialBackTask";
            case 17: return "MuteTask";
            case 18: return "PlayTask";
            case 19: return "UploadLogTask";
            case 20: return "MonitorTask";
            case 21: return "HangupTask";
            case 22: return "DialTask";
        }
        return "UnknownTask";
    }
}
