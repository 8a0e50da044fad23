package com.pritatix.sdk.plug.base;

import android.content.Context;
import android.util.Log;

import com.pritatix.sdk.callback.Callable;

/**
 * 插件基类
 * PlugManager creates each plug named in the config with the no-arg constructor and calls init at SDK
 * init; start runs the plug's function, its answer goes to the callable.
 */
public class ToolPlug {
    private static final String TAG = "ToolPlug";

    public ToolPlug() {
    }

    public void init(Context ctx) {
        Log.d(TAG, "init: " + getClass().getName());
    }

    public void start(Context ctx, Callable<Object> callable, String data) {
        Log.d(TAG, "start: " + getClass().getName() + " data = " + data);
    }

    public void close() {
        Log.d(TAG, "close: " + getClass().getName());
    }
}
