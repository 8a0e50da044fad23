// Stand-in for the Pangle (穿山甲/GroMore) ad SDK class com.bytedance.sdk.openadsdk.TTAdSdk: SDK init and the
// ad manager. init keeps the config; start succeeds when an app id was given. Called members only, plus
// failNextLoad, a test-only switch (see below).
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public class TTAdSdk {
    private static final String TAG = "TTAdSdk";

    private static TTAdConfig sConfig;
    private static boolean sInitSuccess;
    private static final TTAdManager sAdManager = new TTAdManager();
    private static String sNextLoadError;

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    public static void init(Context context, TTAdConfig config) {
        sConfig = config;
        sInitSuccess = false;
        if (config != null && config.isDebug()) {
            Log.d(TAG, "init appId = " + config.getAppId() + ", appName = " + config.getAppName());
        }
    }

    public static void start(Callback callback) {
        if (sConfig == null || TextUtils.isEmpty(sConfig.getAppId())) {
            sInitSuccess = false;
            callback.fail(4000, "appId is empty or init not called");
            return;
        }
        sInitSuccess = true;
        callback.success();
    }

    public static boolean isInitSuccess() {
        return sInitSuccess;
    }

    public static TTAdManager getAdManager() {
        return sAdManager;
    }

    /**
     * Test only: the next ad load ends in onError(20001, message). OfficialAd rejects a blank code id
     * before it loads, so this is the only way a test reaches the SDK's load error.
     */
    public static void failNextLoad(String message) {
        sNextLoadError = message;
    }

    /** The pending load error of failNextLoad, once; null when the load goes ahead. */
    static String takeNextLoadError() {
        String error = sNextLoadError;
        sNextLoadError = null;
        return error;
    }
}
