/*
 * Loads one JSON config from the app's assets on first use and answers every later lookup from
 * that cached object: page URLs, per-API addresses, plugin class names, plugin settings and a
 * dark-mode flag. A missing or broken file is cached as an empty object, so each getter then
 * returns its default instead of failing. It also keeps a random device UUID in SharedPreferences,
 * reads game and channel values from PropertiesUtil, shows the agreement dialog, and forwards
 * first-login and login-error events to ShushuLogHelper.
 */
package com.pritatix.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.PropertiesUtil;
import com.privirix.sdk.Toolkit.ToolUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * SDK 配置: assets/pritatix_sdk_config.json (服务器地址, 接口地址, 插件及插件配置)
 */
public class SdkConfigManager {
    private static final String TAG = "SdkConfigManager";
    private static final String CONFIG_FILE = "pritatix_sdk_config.json";
    private static final String SP_FILE = "pritatix_sdk_device";
    private static final String SP_KEY_UUID = "lt_device_uuid";

    /**
     * Eager singleton; mContext and mConfig are shared by all callers.
     */
    private static final SdkConfigManager INSTANCE = new SdkConfigManager();

    private Context mContext;
    /**
     * Null until the first getConfig that has a context; after that it is never null, even after a
     * failed read.
     */
    private JSONObject mConfig;

    private SdkConfigManager() {
    }

    public static SdkConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * 读取配置文件, 只读一次
     */
    public void init(Context context) {
        if (context != null) {
            // Keeps the application context when there is one, so the singleton holds no activity.
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        getConfig();
    }

    /**
     * synchronized so concurrent first calls read the file once. A read failure caches an empty
     * object and is not retried; only the no-context case returns an empty object without caching
     * it, so a later call with a context still loads the file.
     */
    private synchronized JSONObject getConfig() {
        if (mConfig != null) {
            return mConfig;
        }
        Context context = mContext;
        if (context == null) {
            // Before init, fall back to the SDK's activity, then to ToolUtil.currentActivity.
            context = PritatixSDK.getInstance().getActivity() != null ? PritatixSDK.getInstance().getActivity() : ToolUtil.currentActivity;
        }
        if (context == null) {
            Log.e(TAG, "no context to read " + CONFIG_FILE);
            return new JSONObject();
        }
        InputStream in = null;
        try {
            in = context.getAssets().open(CONFIG_FILE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The whole stream is read in 4 KB chunks and then decoded as UTF-8.
            mConfig = new JSONObject(out.toString("UTF-8"));
            Log.d(TAG, "config loaded");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "read " + CONFIG_FILE + " failed: " + e.getMessage());
            mConfig = new JSONObject();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return mConfig;
    }

    public String getLoginUrl() {
        return getConfig().optString("loginUrl", "");
    }

    public String getAccountUrl() {
        return getConfig().optString("accountUrl", "");
    }

    public String getHelpUrl() {
        return getConfig().optString("helpUrl", "");
    }

    /**
     * 接口完整地址, 没有配置时为 ""
     */
    public String getUrlApi(String apiName) {
        // getUrlApi("pay") reads urlApi.pay; a missing urlApi object or key gives "".
        JSONObject urlApi = getConfig().optJSONObject("urlApi");
        if (urlApi == null) {
            return "";
        }
        return urlApi.optString(apiName, "");
    }

    /**
     * 插件名 -> 插件类名
     */
    public Map<String, String> getPlugs() {
        // LinkedHashMap keeps the plugs in the order the JSON key iterator yields them.
        Map<String, String> plugs = new LinkedHashMap<>();
        JSONObject plugJson = getConfig().optJSONObject("plugs");
        if (plugJson != null) {
            Iterator<String> keys = plugJson.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                plugs.put(name, plugJson.optString(name));
            }
        }
        return plugs;
    }

    /**
     * 插件配置, 没有配置时为空map
     */
    public Map<String, Object> getPlugConfig(String name) {
        JSONObject plugConfig = getConfig().optJSONObject("plugConfig");
        if (plugConfig == null || plugConfig.optJSONObject(name) == null) {
            return new HashMap<>();
        }
        return toMap(plugConfig.optJSONObject(name));
    }

    /**
     * Nested objects become nested maps; every other value becomes its string form, e.g. 3 becomes
     * "3" and an array its JSON text.
     */
    private Map<String, Object> toMap(JSONObject jsonObject) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.opt(key);
            if (value instanceof JSONObject) {
                map.put(key, toMap((JSONObject) value));
            } else {
                map.put(key, String.valueOf(value));
            }
        }
        return map;
    }

    public String getGame() {
        return PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME);
    }

    public String getChannelNo() {
        return PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE);
    }

    /**
     * 设备唯一标识, 第一次生成后保存在SharedPreferences
     */
    public String getLtDeviceUUID(Activity activity) {
        // Created once and reused on each later call; clearing the app's data removes it, so a new
        // one is generated.
        SharedPreferences sp = activity.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        String uuid = sp.getString(SP_KEY_UUID, "");
        if (uuid == null || uuid.length() == 0) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString(SP_KEY_UUID, uuid).apply();
        }
        return uuid;
    }

    public String getLtDeviceName() {
        return Build.MODEL;
    }

    /**
     * 暗黑模式: 配置 darkMode 为 true, 或系统处于夜间模式
     */
    public boolean isDarkMode() {
        // The config flag forces dark mode; otherwise the system night-mode bits decide, and with
        // no context the answer is false.
        if (getConfig().optBoolean("darkMode", false)) {
            return true;
        }
        Context context = mContext != null ? mContext : ToolUtil.currentActivity;
        if (context == null) {
            return false;
        }
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * 用户协议与隐私政策同意弹窗: 同意 -> callback.call(true), 拒绝 -> 关闭
     */
    public void showAgreePrivacyDialog(Activity activity, final Callable callback) {
        // Not cancelable; only Agree calls callback, with true, while Refuse just closes the
        // dialog without a callback.
        new AlertDialog.Builder(activity)
                .setTitle("用户协议与隐私政策")
                .setMessage("请阅读并同意《星河用户协议》和《星河隐私政策》后继续登录")
                .setCancelable(false)
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (callback != null) {
                            callback.call(true);
                        }
                    }
                })
                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * 第一次登录日志
     */
    public void firstLoginLog(Activity activity, String type) {
        logEvent(activity, "first_login", "type", type);
    }

    /**
     * 登录失败日志
     */
    public void loginErrorLog(Activity activity, String message) {
        logEvent(activity, "login_error", "fail_reason", message);
    }

    /**
     * Builds a one-key JSON, e.g. loginErrorLog(activity, "timeout") reports event login_error
     * with {"fail_reason":"timeout"}; exceptions are caught here and do not reach the caller.
     */
    private void logEvent(Activity activity, String event, String key, String value) {
        try {
            JSONObject props = new JSONObject();
            props.put(key, value);
            ShushuLogHelper.getInstance().sdkReport(activity, event, props.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
