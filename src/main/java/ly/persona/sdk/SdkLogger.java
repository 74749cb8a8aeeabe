/*
 * Writes SDK log messages to Android logcat and, under a separate switch, to a text file in the
 * app's external cache directory. Two static flags, loggingEnabled and fileLoggingEnabled, decide
 * on each call where a message goes. Most methods log under the fixed "Personaly" tag and prefix
 * the caller's tag to the text. Long text goes through logLong to fit logcat, and every file write
 * goes through writeToFile.
 */
package ly.persona.sdk;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

final class SdkLogger {

    private static String tag = "Personaly";

    private static boolean loggingEnabled;
    private static boolean fileLoggingEnabled;

    private static String logFileName = "PersonaLog.txt";

    public static void logIfTestMode(boolean mode, String message) {

        // Logs through logLong whenever mode is true, even when loggingEnabled is false.
        if (mode) {
            logLong("TEST MODE", message);
        }
    }

    private static String getLogDirectory() {
        // getExternalCacheDir returns null when shared storage is unavailable. The exception this
        // causes is caught in writeToFile, so the message is simply not written.
        return AdSdk.getAppContext().getExternalCacheDir().toString();
    }

    public static void info(String message) {
        logInfo(tag, message);
    }

    public static void logInfo(String tag, String message) {
        if (loggingEnabled) Log.i(SdkLogger.tag, tag + " - " + message);
        if (fileLoggingEnabled) writeToFile(SdkLogger.tag, tag + " - " + message, false);
    }

    public static void logErrorWithCause(String tag, String message, Throwable t) {
        // Logcat gets the caller's tag and the throwable, while the file line gets only the
        // message, without the stack trace.
        if (loggingEnabled) Log.e(tag, message, t);
        if (fileLoggingEnabled) writeToFile(SdkLogger.tag, tag + " - " + message, false);
    }

    public static void logException(String tag, Throwable t) {
        // Both outputs depend on loggingEnabled here, so with only file logging on nothing is
        // written.
        if (loggingEnabled) logErrorWithCause(SdkLogger.tag, tag, t);
    }

    // When append is true, an existing log file is deleted before writing
    public static void writeToFile(String tag, String message, boolean append) {

        try {
            // The format already ends in a newline and newLine adds another, so file entries are
            // separated by a blank line.
            message = String.format("[%s] %s: %s\n", DeviceUtils.getTimeStamp(), tag, message);

            File directory = new File(getLogDirectory());
            File logFile = new File(directory + File.separator + logFileName);

            if (!directory.exists()) {
                directory.mkdirs();
            }
            if (logFile.exists() && append) {
                logFile.delete();
            }
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The file is opened in append mode and closed in the finally block on each call, so
            // every message costs one open and close.
            BufferedWriter buffWriter = new BufferedWriter(new FileWriter(logFile, true));
            try {
                buffWriter.append(message);
                buffWriter.newLine();
            } finally {
                buffWriter.close();
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void logThrowable(Throwable t) {
        // Logs whatever the flags are set to, and never writes to the file.
        Log.e(tag, t.getMessage(), t);
    }

    public static void setLoggingEnabled(boolean enabled) {
        // The change itself always goes to logcat under a separate tag.
        Log.i("PersonaSdkLog", "enableLogging: " + enabled);
        loggingEnabled = enabled;
    }

    public static void error(String message) {
        if (loggingEnabled) logError(tag, message);
        // With console logging on, logError already writes the file, so the direct write covers
        // only file-only mode and no line is written twice. That direct write has no caller-tag
        // prefix.
        if (fileLoggingEnabled && !loggingEnabled) writeToFile(tag, message, false);
    }

    public static void logError(String tag, String message) {
        if (loggingEnabled) Log.e(SdkLogger.tag, tag + " - " + message);
        if (fileLoggingEnabled) writeToFile(SdkLogger.tag, tag + " - " + message, false);
    }

    public static void setFileLoggingEnabled(boolean enabled) {
        fileLoggingEnabled = enabled;
    }

    public static void logDebugTagged(String tag, String message) {
        // Requires loggingEnabled; logLong then also writes the file if file logging is on. debug
        // works the same way.
        if (loggingEnabled) logLong(SdkLogger.tag, tag + " - " + message);
    }

    public static void warn(String text) {
        if (loggingEnabled) Log.w(tag, text);
        if (fileLoggingEnabled) writeToFile(tag, text, false);
    }

    public static void debug(String text) {
        if (loggingEnabled) logLong(tag, text);
    }

    // Logs line by line, splitting lines longer than maxLength characters
    public static void logLong(String tag, String longText) {

        final int maxLength = 4000;
        final int length = longText.length();
        int i = 0;
        // Example: "ab\n\ncd" logs "ab", then an empty piece for the blank line, then "cd". A
        // 9000-character line logs pieces of 4000, 4000 and 1000 characters. The i++ skips the
        // newline itself. Empty text logs nothing, and a trailing newline adds no empty piece.
        while (i < length) {
            int end = longText.indexOf('\n', i);
            if (end == -1) end = length;

            do {
                int nextEnd = Math.min(end, i + maxLength);
                String message = tag + " - " + longText.substring(i, nextEnd);

                // Called whatever loggingEnabled is set to; callers decide whether to check that
                // flag.
                Log.d(SdkLogger.tag, message);

                if (fileLoggingEnabled) {
                    writeToFile(SdkLogger.tag, message, false);
                }

                i = nextEnd;

            } while (i < end);
            i++;
        }
    }
}
