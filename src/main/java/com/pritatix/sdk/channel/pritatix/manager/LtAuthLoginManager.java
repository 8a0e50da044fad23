/*
 * Decides whether the authorized login entry is shown, keeping in a static set the sids the server
 * has approved during this process so that a later check answers "fast" with no request. The
 * server result counts only when it equals Boolean.TRUE; null or any other value reports "false"
 * and is not cached.
 */
package com.pritatix.sdk.channel.pritatix.manager;

import android.app.Activity;

import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.util.BaseUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * 授权登录入口管理
 */
public class LtAuthLoginManager {
    private static final String TAG = "LtAuthLoginManager";
    /** 本次运行中已查到具备授权登录资格的 sid，再次打开个人中心时直接显示 */
    private static final Set<String> sQualifiedSids = new HashSet<>();

    /**
     * 查询是否显示授权登录入口
     * 回调值："fast" 已知具备资格（直接显示），"true" 服务端确认具备资格，"false" 不显示
     * 服务端的回调可能不在UI线程
     */
    public static void isNeedShowAuthLogin(Activity activity, final UserBean userBean, final Callable<Object> callback) {
        try {
            // A null userBean skips the cache and still goes to the server.
            if (userBean != null && sQualifiedSids.contains(userBean.getSid())) {
                callback.call("fast");
                return;
            }
            CommonHttpService.getInstance().toggleShowAuthLogin(activity, userBean, false, new Callable<Object>() {
                @Override
                public void call(Object result) {
                    boolean qualify = Boolean.TRUE.equals(result);
                    BaseUtil.logDebugMsg(TAG, "授权登录资格》" + qualify);
                    if (qualify) {
                        sQualifiedSids.add(userBean.getSid());
                    }
                    callback.call(String.valueOf(qualify));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // An exception while starting the request also reports "false".
            callback.call("false");
        }
    }
}
