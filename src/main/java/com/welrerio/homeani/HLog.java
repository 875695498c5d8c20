package com.welrerio.homeani;

import android.util.Log;

import com.welrerio.homeani.main.SEHomeUtils;

/**
 * Logging wrapper gated by SEHomeUtils.DEBUG. When DEBUG is off, every method except e2 and t
 * returns 0 and writes nothing.
 */
public final class HLog {

    private static final String GTAG = "TAG";

    private HLog() {
        // This class is non-instantiatable.
    }

    /**
     * Send a verbose log message; it is written at info level.
     * 
     * @param tag
     *            Used to identify the source of a log message. It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     */
    public static int v(String tag, String msg) {
        // Verbose, debug and warning messages all go through i, so they appear at info level.
        return !SEHomeUtils.DEBUG ? 0 : i(tag, msg);
    }

    /**
     * Send a debug log message; it is written at info level.
     * 
     * @param tag
     *            Used to identify the source of a log message. It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     */
    public static int d(String tag, String msg) {
        return !SEHomeUtils.DEBUG ? 0 : i(tag, msg);
    }

    /**
     * Send a warning log message; it is written at info level.
     * 
     * @param tag
     *            Used to identify the source of a log message. It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     */
    public static int w(String tag, String msg) {
        return !SEHomeUtils.DEBUG ? 0 : i(tag, msg);
    }

    /**
     * Send an info log message.
     * 
     * @param tag
     *            Used to identify the source of a log message. It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     */
    public static int i(String tag, String msg) {
        // The return value is the byte count from Log, or 0 when logging is off.
        return !SEHomeUtils.DEBUG ? 0 : Log.i(tag, msg);
    }

    /**
     * Send an error log message.
     * 
     * @param tag
     *            Used to identify the source of a log message. It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     */
    public static int e(String tag, String msg) {
        return !SEHomeUtils.DEBUG ? 0 : Log.e(tag, msg);
    }

    /**
     * Send an error log message and log the exception.
     * 
     * @param tag
     *            Used to identify the source of a log message. It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     * @param tr
     *            An exception to log
     */
    public static int e(String tag, String msg, Throwable tr) {
        return !SEHomeUtils.DEBUG ? 0 : Log.e(tag, msg, tr);
    }

    /**
     * Ignores DEBUG and always writes at error level.
     */
    public static int e2(String tag, String msg) {
        return Log.e(tag, msg);
    }
    
    /**
     * Always writes at error level under the fixed tag "TAG", whatever DEBUG is.
     */
    public static int t(String msg) {
        return e2(GTAG, msg);
    }

}
