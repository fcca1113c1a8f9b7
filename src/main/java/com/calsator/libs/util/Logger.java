/*
 * Thin wrappers over android.util.Log; log writes at error level, while info and debug write at
 * their own levels.
 */
package com.calsator.libs.util;

import android.util.Log;

/**
 * 日志
 */
public class Logger {

    public static void log(String tag, String message) {
        Log.e(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
