/*
 * Appends formatted log lines to a file on a dedicated background thread. create starts a
 * HandlerThread and a singleton handler bound to its looper, and write builds a line on the
 * caller's thread and posts it as message 1. On the worker, handleMessage opens the file at
 * logFilePath, empties it once it passes 2 MB and appends the line. Nothing is written until
 * setLogFilePath gives a non-empty path, and destroy quits the looper and clears both the
 * singleton and the path.
 */
package com.beltanex.sdk.engine;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.beltanex.sdk.FYRtcEngine;
import com.beltanex.sdk.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;

public class LogWriter extends Handler {

    /**
     * Volatile because it is set from caller threads and read on the worker thread.
     */
    private static volatile String logFilePath;
    private static LogWriter instance;

    private WeakReference<Context> contextRef;

    private LogWriter(Looper looper, Context context) {
        super(looper);
        contextRef = new WeakReference<>(context);
    }

    /**
     * Not synchronized. Each first call after destroy starts a new worker thread.
     */
    public static LogWriter create(Context ctx) {
        if (instance == null) {
            HandlerThread ht = new HandlerThread("LogWriter");
            ht.start();
            instance = new LogWriter(ht.getLooper(), ctx);
        }
        return instance;
    }

    /**
     * Returns null when no path is set or the file cannot be created, and handleMessage then drops
     * the line.
     */
    private static File getLogFile() throws Exception {
        if (TextUtils.isEmpty(logFilePath)) {
            return null;
        }
        File logFile = new File(logFilePath);
        if (!logFile.exists()) {
            if (!logFile.createNewFile()) {
                return null;
            }
        } else {
            // 2097152 bytes is 2 MB. Past that size, the file is emptied by opening a FileWriter
            // without append, so older lines are lost rather than rotated.
            if (logFile.length() > 2097152) {
                FileWriter fw = new FileWriter(logFile);
                fw.write("");
                fw.close();
            }
        }

        return logFile;
    }

    /**
     * Returns null before create and after destroy, so callers must check.
     */
    public static LogWriter getInstance() {
        if (instance == null) {
            Logger.logWarn("LogWriter instance() must be called after create().");
        }
        return instance;
    }

    @Override
    public void handleMessage(Message msg) {
        // Only message code 1 is handled; any other code is ignored.
        if (1 == msg.what) {
            String logMsg = (String) msg.obj;
            try {
                File logFile = getLogFile();
                if (logFile != null && logFile.exists()) {
                    writeToFile(logFile, logMsg);
                }
            } catch (Exception e) {
                Logger.logWarn("write user log error:" + e.getMessage());
            }
        }
    }

    public void destroy() {
        try {
            if (null != contextRef) {
                contextRef.clear();
                contextRef = null;
            }
            if (null != instance) {
                instance = null;
            }
            // quit discards messages still queued, so lines posted just before destroy may never
            // reach the file.
            getLooper().quit();
        } catch (Exception e) {
            Logger.reportError("LogWriter, doDestroyIpSet() error:" + e.getMessage());
        } finally {
            // Placed in finally so the path is cleared even if quitting fails. A later create
            // needs setLogFilePath again before anything is written.
            logFilePath = null;
        }
    }

    /**
     * Builds time|version|android|Level|message, with the stack trace on the following lines when
     * tr is given. For example, level Log.WARN gives a line with "|android|Warn|" before the text.
     */
    private String buildLogLine(int level, String message, Throwable tr) {
        StringBuilder sb = new StringBuilder();
        sb.append(NetUtil.getDateTime());
        sb.append("|");
        sb.append(FYRtcEngine.getVersion());
        sb.append("|android");
        sb.append("|");
        sb.append(levelName(level)).append('|');
        sb.append(message);
        if (tr != null) {
            sb.append('\n');
            sb.append(Log.getStackTraceString(tr));
        }
        return sb.toString();
    }

    public static void setLogFilePath(String logFilePath) {
        LogWriter.logFilePath = logFilePath;
    }

    /**
     * The line is built here on the caller's thread; only the file access is handed to the worker
     * through the message queue.
     */
    public synchronized void write(int level, String message, Throwable tr) {
        String logMsg = buildLogLine(level, message, tr);
        Message msg = obtainMessage(1);
        msg.arg1 = level;
        msg.obj = logMsg;
        msg.sendToTarget();
    }

    private void writeToFile(File logFile, String logMsg) {
        FileOutputStream fos = null;
        PrintWriter writer = null;
        try {
            // Opens in append mode so each line goes after existing content. The finally block
            // closes the streams if an exception interrupted the writes.
            fos = new FileOutputStream(logFile, true);
            writer = new PrintWriter(fos);
            writer.println(logMsg);
            writer.flush();
            fos.flush();
            writer.close();
            fos.close();
        } catch (Exception e) {
            Logger.logWarn("writeLogToFile error:" + e.getMessage());
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                Logger.logWarn("writeLogToFile close writer error:" + e.getMessage());
            }
        }
    }

    /**
     * Only ERROR and WARN get their own names; every other level, including DEBUG and VERBOSE, is
     * labelled Info.
     */
    private String levelName(int level) {
        String name;
        switch (level) {
            case Log.ERROR:
                name = "Error";
                break;
            case Log.WARN:
                name = "Warn";
                break;
            default:
                name = "Info";
                break;
        }

        return name;
    }
}
