/*
 * Reads the host app's label and version through PackageManager and converts dp to pixels. Every
 * lookup returns "" or 0 on failure instead of throwing.
 */
package com.pritatix.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 应用信息
 */
public class ApkUtil {

    public static int dp2px(Context ctx, int dp) {
        // Adding 0.5f before the cast rounds to nearest: 10 dp at density 2.75 gives 27.5 + 0.5,
        // which truncates to 28.
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String getAppName(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            return String.valueOf(ctx.getApplicationInfo().loadLabel(pm));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static int getVersionCode(Activity activity) {
        try {
            // Gives 0 when the package lookup fails.
            return getPackageInfo(activity).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String getVersionName(Activity activity) {
        try {
            return getPackageInfo(activity).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Flags 0 requests only the basic package fields, which is all versionCode and versionName
     * need.
     */
    private static PackageInfo getPackageInfo(Context ctx) throws PackageManager.NameNotFoundException {
        return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
    }
}
