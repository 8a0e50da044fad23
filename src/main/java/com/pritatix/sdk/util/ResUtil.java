/*
 * Finds resources by name in the host app's package with getIdentifier, which answers 0 when none
 * matches. In dark mode, lookups first try a "_night" variant of the name.
 */
package com.pritatix.sdk.util;

import android.content.Context;

import com.pritatix.sdk.SdkConfigManager;

/**
 * 按名称查找资源
 */
public class ResUtil {

    public static int getId(Context ctx, String idName) {
        return getResId(ctx, "id", idName);
    }

    public static int getResId(Context ctx, String type, String name) {
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }

    /**
     * 深色模式下优先使用 name + "_night" 资源 (存在时)
     */
    public static int getResIdSupportDark(Context ctx, String type, String name) {
        if (Boolean.TRUE.equals(SdkConfigManager.getInstance().isDarkMode())) {
            // In dark mode, "lt_bg" first tries "lt_bg_night" and falls back to "lt_bg" when that
            // is absent. Boolean.TRUE.equals treats a null mode as not dark.
            int nightId = getResId(ctx, type, name + "_night");
            if (nightId != 0) {
                return nightId;
            }
        }
        return getResId(ctx, type, name);
    }

    public static String getString(Context ctx, String name) {
        int id = getResId(ctx, "string", name);
        // A missing string gives "" instead of a lookup exception.
        if (id == 0) {
            return "";
        }
        return ctx.getString(id);
    }
}
