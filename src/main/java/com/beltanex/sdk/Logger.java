/*
 * Writes SDK log lines to the Android log under one tag, gated by a single level held in a lazily
 * created singleton. The log methods only write to logcat. The report methods also forward to
 * LogWriter when it has an instance, whatever the level. setLevel changes the shared level for
 * every later call.
 */
package com.beltanex.sdk;

import android.util.Log;

import com.beltanex.sdk.engine.LogWriter;

public class Logger {
    private static final String TAG = "fylib";

    // Lazily created singleton holder
    private static class InstanceHolder {
        static final Logger INSTANCE = new Logger();
    }
    
    /**
     * Starts at 0, so nothing reaches logcat until setLevel is called with 1 or more.
     */
    private int level;
    
    private Logger(){
    }
    
    /**
     * Appends the throwable's stack trace on a new line after the message, then prints the whole
     * text as one logcat entry at the given priority.
     */
    private void write(int logLevel, String tag, String msg, Throwable t){
        if(level < 1)
            return;
        
        StringBuilder sb = new StringBuilder();
        sb.append(msg);
        if(t != null){
            sb.append('\n');
            sb.append(Log.getStackTraceString(t));
        }
        Log.println(logLevel, tag, sb.toString());
    }
    
    public static void logError(String message) {
        InstanceHolder.INSTANCE.write(Log.ERROR, TAG, message, null);
    }

    public static void logWarn(String message) {
        InstanceHolder.INSTANCE.write(Log.WARN, TAG, message, null);
    }

    public static void logInfo(String message) {
        InstanceHolder.INSTANCE.write(Log.INFO, TAG, message, null);
    }

    public static void logDebug(String message) {
        InstanceHolder.INSTANCE.write(Log.DEBUG, TAG, message, null);
    }
    
    public static void logDebugWithThrowable(String message, Throwable throwable) {
        InstanceHolder.INSTANCE.write(Log.DEBUG, TAG, message, throwable);
    }
    
    public static void logWarnWithThrowable(String message, Throwable throwable) {
        InstanceHolder.INSTANCE.write(Log.WARN, TAG, message, throwable);
    }
    
    public static void reportLog(int logLevel, String msg){
        report(logLevel, msg, null);
    }
    
    public static void reportInfo(String message){
        report(Log.INFO, message, null);
    }
    public static void reportWarn(String message){
        report(Log.WARN, message, null);
    }
    
    public static void reportError(String message){
        report(Log.ERROR, message, null);
    }
    
    public static void reportErrorWithThrowable(String message, Throwable throwable){
        report(Log.ERROR, message, throwable);
    }
    
    public static void setLevel(int filterLevel){
        InstanceHolder.INSTANCE.level = filterLevel;
    }
    
    public static void logSip(int logLevel, String message){
        InstanceHolder.INSTANCE.logSipIfEnabled(logLevel, message);
    }
    
    private static boolean hasRemoteReporter(){
        return LogWriter.getInstance() != null;
    }
    
    /**
     * Needs level 2 or more, and the message gets a "[sip] " prefix so these lines can be told
     * apart in logcat.
     */
    private void logSipIfEnabled(int logLevel, String message){
        if(level > 1){
            write(logLevel, TAG, "[sip] " + message, null);
        }
    }
    
    /**
     * Logcat output is still filtered by level, while the LogWriter copy is sent whenever
     * LogWriter.getInstance() is non-null, so at level 0 a reported line reaches only LogWriter.
     */
    private static void report(int logLevel, String msg, Throwable t){
        InstanceHolder.INSTANCE.write(logLevel, TAG, msg, null);
        if(hasRemoteReporter()){
            LogWriter.getInstance().write(logLevel, msg, t);
        }
    }

}
