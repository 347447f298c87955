/*
 * A thin wrapper over android.util.Log whose switches are compile-time constants. A guard such as
 * if (Log.D) on a false constant lets the compiler drop the call, together with the string
 * building in its argument. The methods don't check the switches themselves, so an unguarded call
 * always logs. As set here, only info, warnings and errors are on.
 */
package com.obsatro.navui.api.util;

/**
 * Logging through android.util.Log. Callers test a switch first, as in {@code if (Log.D)}, so that what is switched
 * off is compiled out.
 */
public final class Log {

    /** Method entry messages. */
    public static final boolean ENTRY = false;
    /** Method exit messages. */
    public static final boolean EXIT = false;
    /** Dumps of whole JSON messages, together with V. */
    public static final boolean JSON = false;
    /** Details of reflective calls, together with V. */
    public static final boolean REFLECTION_VERBOSE = false;
    /** Verbose messages. */
    public static final boolean V = false;
    /** Debug messages. */
    public static final boolean D = false;
    /** Info messages. */
    public static final boolean I = true;
    /** Warnings. */
    public static final boolean W = true;
    /** Errors. */
    public static final boolean E = true;

    private Log() {
    }

    /** Logs a method entry. */
    public static void entry(String tag, String msg) {
        // Logged at verbose level with the prefix "entry ", so ENTRY and V switch the same Android
        // level independently.
        android.util.Log.v(tag, "entry " + msg);
    }

    /** Logs a method exit. */
    public static void exit(String tag, String msg) {
        android.util.Log.v(tag, "exit " + msg);
    }

    /** Logs a verbose message. */
    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    /** Logs a debug message. */
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    /** Logs an info message. */
    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    /** Logs a warning. */
    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    /** Logs a warning with its cause. */
    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    /** Logs an error. */
    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    /** Logs an error with its cause. */
    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}
