// Stand-in for the Pangle (穿山甲/GroMore) ad SDK com.bytedance.sdk.openadsdk: not a class of that SDK,
// the stand-in's own helper that posts ad events to the main looper, as the real SDK calls back on the UI thread.
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;

class AdMainThread {

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
