/*
 * Stand-in for the QQ open SDK's entry class (Tencent Open Platform, com.tencent.tauth.Tencent): the SDK
 * is not served by any registry and no QQ app is on these machines. It answers as the QQ app would
 * for the QQ account signed in on this device, always on the main looper:
 * - login: that account's openid (one per device and app id, created on the first sign-in and kept
 *   in SharedPreferences "qq_account") with a fresh access_token;
 * - shareToQQ: Bundle keys "req_type" (1 = text and link, 5 = image), "title", "summary",
 *   "targetUrl", "imageLocalUrl"; a text share needs a title, an image share an existing local
 *   file; done -> onComplete({"ret":0}), else onError.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.util.UUID;

public class Tencent {
    private static final String TAG = "Tencent";
    public static final int SHARE_TYPE_DEFAULT = 1;
    public static final int SHARE_TYPE_IMAGE = 5;

    private final String mAppId;
    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private Tencent(String appId, Context context) {
        this.mAppId = appId;
        this.mContext = context.getApplicationContext();
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public void login(Activity activity, String scope, final IUiListener listener) {
        Log.d(TAG, "login: appId = " + mAppId + ", scope = " + scope);
        SharedPreferences sp = mContext.getSharedPreferences("qq_account", Context.MODE_PRIVATE);
        String key = "openid_" + mAppId;
        String openId = sp.getString(key, null);
        if (openId == null) {
            openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            sp.edit().putString(key, openId).apply();
        }
        final JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("openid", openId);
            response.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            response.put("expires_in", "7776000");
        } catch (Exception e) {
            e.printStackTrace();
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }

    public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
        Log.d(TAG, "shareToQQ: " + params);
        final UiError error;
        if (params.getInt("req_type", SHARE_TYPE_DEFAULT) == SHARE_TYPE_IMAGE) {
            String path = params.getString("imageLocalUrl");
            error = (path == null || !new File(path).exists()) ? new UiError(-6, "图片不存在") : null;
        } else {
            error = TextUtils.isEmpty(params.getString("title")) ? new UiError(-5, "标题不能为空") : null;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onError(error);
                    return;
                }
                try {
                    listener.onComplete(new JSONObject().put("ret", 0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
