/*
 * Thin wrappers over android.util.Log that pass the message through String.format only when
 * arguments follow, so a message without arguments is logged as written even if it contains %.
 */
package com.ralsalia.fmradio.utils;

import android.util.Log;

/**
 * Logging onto android.util.Log. The message is a format string when arguments follow it.
 */
public class LogUtils {

    private static String format(String msg, Object... args) {
        // With arguments, a pattern that does not match them makes String.format throw, and that
        // exception reaches the caller.
        return (args == null || args.length == 0) ? msg : String.format(msg, args);
    }

    public static void i(String tag, String msg, Object... args) {
        Log.i(tag, format(msg, args));
    }

    public static void d(String tag, String msg, Object... args) {
        Log.d(tag, format(msg, args));
    }

    public static void w(String tag, String msg, Object... args) {
        Log.w(tag, format(msg, args));
    }

    public static void e(String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args));
    }

    public static void e(String tag, Throwable tr, String msg, Object... args) {
        Log.e(tag, format(msg, args), tr);
    }
}
