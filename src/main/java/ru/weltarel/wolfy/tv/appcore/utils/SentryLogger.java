/*
 * Every overload funnels into one of two methods that write through Log.println under one tag.
 * Each maps its ErrorLevel to a Log priority. Exceptions default to ERROR and plain messages to
 * DEBUG.
 */
package ru.weltarel.wolfy.tv.appcore.utils;

import android.util.Log;

/**
 * Error and debug reporting of the app. No crash-reporting service is linked: every report goes to
 * the console log under the level it was given.
 */
public final class SentryLogger {
    private static final String TAG = "SentryLogger";

    public enum ErrorLevel {
        DEBUG, INFO, WARNING, ERROR, FATAL
    }

    private SentryLogger() {
    }

    public static boolean isConsoleLoggingEnabled() {
        // Always true, so the checks below never skip a report.
        return true;
    }

    public static void captureException(Throwable throwable) {
        captureException(throwable, ErrorLevel.ERROR, null);
    }

    public static void captureException(Throwable throwable, ErrorLevel level) {
        captureException(throwable, level, null);
    }

    public static void captureException(Throwable throwable, String message) {
        captureException(throwable, ErrorLevel.ERROR, message);
    }

    public static void captureException(Throwable throwable, ErrorLevel level, String message) {
        if (isConsoleLoggingEnabled()) {
            // A message becomes a prefix, so "load failed" gives "load failed: " followed by the
            // stack trace.
            Log.println(priority(level), TAG, (message != null ? message + ": " : "") + Log.getStackTraceString(throwable));
        }
    }

    public static void debugCapture(String message) {
        debugCapture(message, ErrorLevel.DEBUG);
    }

    public static void debugCapture(String message, ErrorLevel level) {
        if (isConsoleLoggingEnabled()) {
            Log.println(priority(level), TAG, message);
        }
    }

    /**
     * FATAL falls to the default and maps to ASSERT, the highest priority. A null level throws
     * NullPointerException at the switch.
     */
    private static int priority(ErrorLevel level) {
        switch (level) {
            case DEBUG:
                return Log.DEBUG;
            case INFO:
                return Log.INFO;
            case WARNING:
                return Log.WARN;
            case ERROR:
                return Log.ERROR;
            default:
                return Log.ASSERT;
        }
    }
}
