/*
 * Thin wrappers over android.util.Log. String.valueOf turns a null message into the text "null",
 * so Log always receives non-null text.
 */
package com.pritatix.sdk.util;

import android.util.Log;

/**
 * 日志
 */
public class BaseUtil {

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void logDebugMsg(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logErrorMsg(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
