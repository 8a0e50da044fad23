package com.privirix.sdk.Toolkit;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * The game framework's bridge helpers: the current activity, Lua callbacks, manifest meta-data,
 * the writable folder and toasts.
 */
public class ToolUtil {
    private static final String TAG = "ToolUtil";

    public static Activity currentActivity = null;
    // Run by ChannelDelegate once the SDK is inited, before Lua hears onPritaTixSdkInited.
    public static Runnable delayInitRunnable = null;
    public static boolean delayInitPlugins = false;

    /**
     * The app's files folder once an activity is set; before that the JVM's temp folder.
     */
    public static String getWritablePath() {
        if (currentActivity == null) {
            return System.getProperty("java.io.tmpdir");
        }
        return currentActivity.getFilesDir().getAbsolutePath();
    }

    public static void callLuaCallBack(String luaFuncName, String param) {
        Log.d(TAG, "callLuaCallBack: " + luaFuncName + ", param = " + param);
        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(luaFuncName, param);
    }

    public static void callGlobalLuaCallBack(String luaFuncName, String param) {
        Log.d(TAG, "callGlobalLuaCallBack: " + luaFuncName + ", param = " + param);
        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(luaFuncName, param);
    }

    public static void postErrorLog(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * The application meta-data value for the key as text, or null when there is none.
     */
    public static String FindManifestData(String metaDataKey) {
        try {
            ApplicationInfo info = currentActivity.getPackageManager().getApplicationInfo(
                    currentActivity.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null || info.metaData.get(metaDataKey) == null) {
                return null;
            }
            // A number-like value (e.g. an app key) is stored as a number: give it back as text.
            return String.valueOf(info.metaData.get(metaDataKey));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void ShowMessage(final String text) {
        final Activity activity = currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Also called from worker threads: the toast is shown on the UI thread.
    public static void showMessage(final int stringResId) {
        final Activity activity = currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, stringResId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
