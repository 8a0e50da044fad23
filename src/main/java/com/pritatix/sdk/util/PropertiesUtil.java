/*
 * Reads SDK settings from a properties file in assets once and caches them for later lookups. The
 * context comes from PritatixSDK's activity, or from ToolUtil.currentActivity when that is null. A
 * missing key, a missing context, or an unreadable file all yield "".
 */
package com.pritatix.sdk.util;

import android.content.Context;
import android.util.Log;

import com.pritatix.sdk.PritatixSDK;
import com.privirix.sdk.Toolkit.ToolUtil;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * SDK 配置 (assets/pritatix_sdk.properties)
 */
public class PropertiesUtil {

    private static final String TAG = "PropertiesUtil";
    private static final String FILE_NAME = "pritatix_sdk.properties";

    public static final String GAME = "game";
    public static final String CHANNEL_TYPE = "channelType";
    public static final String SDK_VERSION_NAME = "sdkVersionName";

    /**
     * Stays null until a load succeeds, so a call made before any context exists does not stop
     * later calls from loading.
     */
    private static Properties sProperties;

    /**
     * @return 配置值, 没有该项时为 ""
     */
    public static String getPropertiesValue(String key) {
        Properties properties = load();
        if (properties == null) {
            return "";
        }
        return properties.getProperty(key, "");
    }

    /**
     * Synchronized so that concurrent first calls read the file only once.
     */
    private static synchronized Properties load() {
        if (sProperties != null) {
            return sProperties;
        }
        Context context = PritatixSDK.getInstance().getActivity();
        if (context == null) {
            context = ToolUtil.currentActivity;
        }
        if (context == null) {
            Log.e(TAG, "no context to read " + FILE_NAME);
            return null;
        }
        Reader reader = null;
        try {
            // A UTF-8 Reader keeps non-ASCII values intact, unlike Properties.load(InputStream),
            // which assumes ISO-8859-1.
            reader = new InputStreamReader(context.getAssets().open(FILE_NAME), StandardCharsets.UTF_8);
            Properties properties = new Properties();
            properties.load(reader);
            sProperties = properties;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Null when reading failed; getPropertiesValue then answers "".
        return sProperties;
    }
}
