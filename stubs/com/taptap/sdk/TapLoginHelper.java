/*
 * Stand-in for the TapTap sign-in SDK (TapSDK login, com.taptap.sdk.TapLoginHelper): the SDK is not
 * served by any registry and neither the TapTap app nor its web sign-in is reachable here. It answers
 * as the TapTap account signed in on this device, on the main looper: one account per device, created
 * on the first sign-in and kept in SharedPreferences "taptap_account" (keys unionId, name and
 * openId_<clientId>: openId is per client id, as TapTap's is; a test may write them first to pick
 * the account).
 */
package com.taptap.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class TapLoginHelper {
    private static final String TAG = "TapLoginHelper";
    private static String sClientId;

    public interface TapLoginResultCallback {
        void onLoginSuccess(Profile profile);

        void onLoginError(String error);
    }

    public static class Profile {
        private final String unionid;
        private final String openid;
        private final String name;

        Profile(String unionid, String openid, String name) {
            this.unionid = unionid;
            this.openid = openid;
            this.name = name;
        }

        public String getUnionid() {
            return unionid;
        }

        public String getOpenid() {
            return openid;
        }

        public String getName() {
            return name;
        }
    }

    public static void init(Context context, String clientId) {
        Log.d(TAG, "init: clientId = " + clientId);
        sClientId = clientId;
    }

    public static void startTapLogin(Activity activity, final TapLoginResultCallback callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (sClientId == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onLoginError("TapTap SDK not initialized");
                }
            });
            return;
        }
        SharedPreferences sp = activity.getSharedPreferences("taptap_account", Context.MODE_PRIVATE);
        String unionId = sp.getString("unionId", null);
        if (unionId == null) {
            unionId = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("unionId", unionId)
                    .putString("name", "TapTap用户" + unionId.substring(0, 4))
                    .apply();
        }
        String openIdKey = "openId_" + sClientId;
        String openId = sp.getString(openIdKey, null);
        if (openId == null) {
            openId = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(openIdKey, openId).apply();
        }
        final Profile profile = new Profile(unionId, openId, sp.getString("name", ""));
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onLoginSuccess(profile);
            }
        });
    }
}
