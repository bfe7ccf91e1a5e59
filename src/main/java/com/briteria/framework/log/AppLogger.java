/*
 * Routes all app logging through one level filter to android.util.Log. Every public name ends in
 * println, which drops messages below minLevel, formats only when arguments are given, and writes
 * the result. The level and the debug flag are static and volatile, so a change made by
 * setDebugEnabled on one thread is seen by logging calls on any other thread.
 */
package com.briteria.framework.log;

import android.util.Log;

/**
 * The app's logger over android.util.Log. A message is formatted only when arguments are passed,
 * since messages often carry page text with '%'. The other names hand on to the first ones.
 */
public class AppLogger {

    /**
     * Only the is* accessors read this flag; println filters by minLevel alone.
     */
    private static volatile boolean debug;
    /**
     * Compared with the android.util.Log priorities, which rise from VERBOSE to ASSERT; the
     * default lets every level through.
     */
    private static volatile int minLevel = Log.VERBOSE;

    /**
     * init and setDebugEnabled are the same call; either one replaces both the flag and the
     * minimum level.
     */
    public static void init(boolean debugEnabled, int level) {
        setDebugEnabled(debugEnabled, level);
    }

    public static void setDebugEnabled(boolean debugEnabled, int level) {
        debug = debugEnabled;
        minLevel = level;
    }

    public static boolean isDebugEnabled() {
        return debug;
    }

    public static boolean isDebug() {
        return isDebugEnabled();
    }

    public static boolean isDebuggable() {
        return isDebugEnabled();
    }

    private static void println(int level, String tag, String fmt, Object... args) {
        // E.g. with minLevel set to Log.INFO, verbose and debug calls return here, while info,
        // warn and error are written.
        if (level < minLevel)
            return;
        // String.valueOf turns a null message into the text "null" instead of failing.
        String msg = String.valueOf(fmt);
        // Without arguments the message is written verbatim, so a '%' in it cannot make
        // String.format throw.
        if (args != null && args.length > 0)
            msg = String.format(msg, args);
        Log.println(level, tag, msg);
    }

    public static void verbose(String tag, String fmt, Object... args) {
        println(Log.VERBOSE, tag, fmt, args);
    }

    public static void debug(String tag, String fmt, Object... args) {
        println(Log.DEBUG, tag, fmt, args);
    }

    public static void info(String tag, String fmt, Object... args) {
        println(Log.INFO, tag, fmt, args);
    }

    public static void warn(String tag, String fmt, Object... args) {
        println(Log.WARN, tag, fmt, args);
    }

    public static void error(String tag, String fmt, Object... args) {
        println(Log.ERROR, tag, fmt, args);
    }

    public static void logException(Throwable t) {
        // The stack trace goes in as the message with no arguments, so it never passes through
        // String.format.
        println(Log.ERROR, "AppLogger", Log.getStackTraceString(t));
    }

    public static void error(Throwable t) {
        logException(t);
    }

    public static void exception(Throwable t) {
        logException(t);
    }

    public static void printStackTrace(Throwable t) {
        logException(t);
    }

    public static void logError(Throwable t) {
        logException(t);
    }

    public static void logError(String tag, String fmt, Object... args) {
        error(tag, fmt, args);
    }

    public static void e(String tag, String fmt, Object... args) {
        error(tag, fmt, args);
    }

    public static void logDebug(String tag, String fmt, Object... args) {
        debug(tag, fmt, args);
    }

    public static void d(String tag, String fmt, Object... args) {
        debug(tag, fmt, args);
    }

    public static void debugFormat(String tag, String fmt, Object... args) {
        debug(tag, fmt, args);
    }

    public static void logInfo(String tag, String fmt, Object... args) {
        info(tag, fmt, args);
    }

    public static void log(String tag, String fmt, Object... args) {
        info(tag, fmt, args);
    }

    public static void print(String tag, String fmt, Object... args) {
        info(tag, fmt, args);
    }

    public static void logVerbose(String tag, String fmt, Object... args) {
        verbose(tag, fmt, args);
    }

    public static void trace(String tag, String fmt, Object... args) {
        verbose(tag, fmt, args);
    }

    public static void logWarning(String tag, String fmt, Object... args) {
        warn(tag, fmt, args);
    }
}
