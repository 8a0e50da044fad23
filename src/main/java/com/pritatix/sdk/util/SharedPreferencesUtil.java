/*
 * Performs typed reads and writes on a named private SharedPreferences file, choosing the typed
 * method from the runtime class of the default or the value. Any other type is stored and read as
 * a String through String.valueOf.
 */
package com.pritatix.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 读写, 值的类型由默认值 / 写入值决定
 */
public class SharedPreferencesUtil {

    public static Object get(Context ctx, String fileName, String key, Object defaultValue) {
        SharedPreferences sp = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // The default decides the type read back. A key stored as another type makes
        // SharedPreferences throw ClassCastException, for example an Integer written and then read
        // with default "".
        if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        // A Double default of 1.5 is read with getString and the default "1.5".
        return sp.getString(key, defaultValue == null ? null : String.valueOf(defaultValue));
    }

    public static void put(Context ctx, String fileName, String key, Object value) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // SharedPreferences treats putString with null as removing the key.
            editor.putString(key, value == null ? null : String.valueOf(value));
        }
        // apply updates the in-memory copy at once and writes to disk in the background, so an
        // immediate get sees the new value.
        editor.apply();
    }
}
