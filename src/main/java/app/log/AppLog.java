/*
 * Sends log messages to two sinks. On API 19 and later, each non-empty message, with an optional
 * stack trace appended, is stored through DbLogger, and it is also printed to logcat under the tag
 * "applog". The debug, logWithPriority and logThrowable helpers all go through write, which
 * assembles the text, and printChunked then splits it for logcat. DbLogger also uses
 * priorityToChar to render stored priorities.
 */
package app.log;

import android.os.Build;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class AppLog {

    private static String sanitize(String text) {
        return text;
    }

    /**
     * Maps android.util.Log priority constants to their one-letter form; any other value yields
     * 'N'.
     */
    static char priorityToChar(int priority) {
        switch (priority) {
            case Log.VERBOSE:
                return 'V';
            case Log.DEBUG:
                return 'D';
            case Log.INFO:
                return 'I';
            case Log.WARN:
                return 'W';
            case Log.ERROR:
                return 'E';
            case Log.ASSERT:
                return 'A';
            default:
                return 'N';
        }

    }

    public static String stackTraceToString(Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        return stackTrace.toString();
    }

    public static void logWithPriority(int priority, String text) {
        write(priority, null, text, null);
    }

    public static void write(int priority, String tag, String postfix, Throwable throwable) {
        // Nothing is written when there is neither text nor a throwable; an empty postfix with a
        // throwable still logs, with a newline before the trace.
        if ((postfix != null && postfix.length() > 0) || throwable != null) {
            String log;
            if (throwable == null) {
                log = "";
            } else {
                log = stackTraceToString(throwable);
            }
            if (postfix != null) {
                log = postfix + "\n" + log;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                DbLogger.insertLog(priority, tag, log);
            }
            printChunked(priority, log);
        }
    }

    public static void logThrowable(int priority, String package_name, Throwable throwable) {
        write(priority, null, package_name, throwable);
    }

    public static void debug(String package_name) {
        write(Log.DEBUG, null, package_name, null);
    }

    public static void debug(String tag, String package_name) {
        write(Log.DEBUG, tag, package_name, null);
    }

    // Prints text longer than 4000 chars as numbered chunks of at most 4000 chars.
    private static void printChunked(int priority, String log) {
        if (log.length() > 4000) {
            int offset;
            // loopCount is the index of the last chunk, so chunks run from 0 to loopCount; 9000
            // chars give loopCount 2 and chunks [0,4000), [4000,8000) and [8000,9000), the last
            // taken by the substring-to-end branch.
            int loopCount = log.length() / 4000;
            for (int i = 0; i <= loopCount; i++) {
                String chunk;
                offset = 4000 * (i + 1);
                if (offset >= log.length())
                    chunk = log.substring(4000 * i);
                else
                    chunk = log.substring(4000 * i, offset);
                Log.println(priority, "applog", "chunk " + i + " of " + loopCount + ": " + sanitize(chunk));
            }
        } else {
            Log.println(priority, "applog", log);
        }
    }

}
