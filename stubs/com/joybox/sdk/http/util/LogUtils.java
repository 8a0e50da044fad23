// Stand-in for the log helper of the "joybox" http library (com.joybox.sdk.http.util.LogUtils,
// not served by any registry): d(msg) writes a debug log line.
package com.joybox.sdk.http.util;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "LogUtils";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
