/*
 * Thin wrappers over Android Log under the fixed tag QCLogger: plain messages at debug level,
 * exceptions with their stack at info level.
 */
package com.privirix.sdk;

import android.util.Log;

public class QCLogger {
    private static final String TAG = "QCLogger";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(Exception e) {
        Log.i(TAG, "exception", e);
    }
}
