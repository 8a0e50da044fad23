/*
 * Classifies the active network as "wifi" or "mobile" through ConnectivityManager's NetworkInfo,
 * and reports "none" otherwise.
 */
package com.pritatix.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络类型
 */
public class NetUtil {

    /**
     * @return "wifi", "mobile" 或 "none"
     */
    public static String getNetworkType(Activity activity) {
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // Lands on "none" in several cases: no active network, a network that is not
            // connected, a connected type other than these two (for example Ethernet), or an
            // exception such as a missing network-state permission.
            if (info != null && info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    return "wifi";
                }
                if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return "mobile";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "none";
    }
}
