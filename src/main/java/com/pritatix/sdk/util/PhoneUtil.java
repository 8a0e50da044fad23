/*
 * Keeps a random per-install identifier in a private SharedPreferences file, generating it on
 * first use and reusing it afterwards. The no-argument getSerialno takes the activity held by
 * PritatixSDK and returns "" when there is none. dp2px rounds like ApkUtil's but takes a float.
 */
package com.pritatix.sdk.util;

import android.app.Activity;
import android.content.Context;

import com.pritatix.sdk.PritatixSDK;

import java.util.UUID;

/**
 * 设备相关
 */
public class PhoneUtil {

    private static final String SP_FILE = "pritatix_sdk_device";
    private static final String KEY_SERIAL = "unique_serial";

    public static int dp2px(Context ctx, float dp) {
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 本次安装的唯一标识: 首次生成后保存在 SharedPreferences
     */
    public static synchronized String getUniqueSerial(Activity activity) {
        String serial = (String) SharedPreferencesUtil.get(activity, SP_FILE, KEY_SERIAL, "");
        // PreCheck treats "" and the text "null" as missing. The new value is a UUID with its
        // dashes removed, 32 hex characters.
        if (PreCheck.isAnyBlankOrNull(serial)) {
            serial = UUID.randomUUID().toString().replace("-", "");
            SharedPreferencesUtil.put(activity, SP_FILE, KEY_SERIAL, serial);
        }
        return serial;
    }

    public static String getSerialno(Activity activity) {
        return getUniqueSerial(activity);
    }

    public static String getSerialno() {
        Activity activity = PritatixSDK.getInstance().getActivity();
        if (activity == null) {
            return "";
        }
        return getUniqueSerial(activity);
    }
}
