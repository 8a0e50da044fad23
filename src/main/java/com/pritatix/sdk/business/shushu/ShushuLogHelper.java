/*
 * Builds analytics events and posts each one as JSON without reading the answer. Each public
 * method puts its own properties into a map and hands it, with an event name, to report. report
 * adds the event, the game and the logged-in username, looks up the "report" URL from
 * SdkConfigManager, logs the event and posts it asynchronously. The Activity arguments are not
 * read, and errors inside report are caught and printed.
 */
package com.pritatix.sdk.business.shushu;

import android.app.Activity;
import android.util.Log;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.util.HttpUtilsNew;
import com.pritatix.sdk.util.PreCheck;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 数数埋点上报: 每个事件以 JSON POST 到配置的 report 地址, 结果不处理
 */
public class ShushuLogHelper {

    private static final String TAG = "ShushuLogHelper";

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final ShushuLogHelper INSTANCE = new ShushuLogHelper();

    public static ShushuLogHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 点击事件
     */
    public void clickReport(Activity activity, String elementName) {
        Map<String, Object> props = new HashMap<>();
        props.put("element_name", elementName);
        report("click", props);
    }

    /**
     * 页面展示事件
     */
    public void viewReport(Activity activity, String pageName, String extra) {
        Map<String, Object> props = new HashMap<>();
        props.put("page_name", pageName);
        // A blank or null extra leaves the key out of the event entirely.
        if (!PreCheck.isAnyBlankOrNull(extra)) {
            props.put("extra", extra);
        }
        report("view", props);
    }

    /**
     * SDK 事件, jsonProps 为事件属性 JSON
     */
    public void sdkReport(Activity activity, String eventName, String jsonProps) {
        Map<String, Object> props = new HashMap<>();
        try {
            // Each value becomes its String.valueOf text, so {"level":3} gives "3" and a nested
            // object gives its JSON text. If the JSON fails to parse, the event is still sent with
            // no properties.
            if (!PreCheck.isAnyBlankOrNull(jsonProps)) {
                JSONObject jsonObject = new JSONObject(jsonProps);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    props.put(key, String.valueOf(jsonObject.opt(key)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        report(eventName, props);
    }

    /**
     * 登录结果事件
     */
    public void ssLoginResultLog(Activity activity, boolean success, String loginMode, String reason) {
        Map<String, Object> props = new HashMap<>();
        // Kept as a Boolean, unlike the string values that sdkReport produces.
        props.put("is_success", success);
        props.put("login_mode", loginMode);
        props.put("reason", reason);
        report("login_result", props);
    }

    /**
     * 验证码发送事件: stage "start" 请求前, "end" 请求后 (response 为原始返回)
     */
    public void sendBindPhoneCodeReport(Activity activity, String url, Map<String, Object> params, String stage, String response) {
        Map<String, Object> props = new HashMap<>();
        props.put("url", url);
        props.put("stage", stage);
        // The params map is copied, so later changes by the caller do not alter the event. A null
        // map stays null, and a null response becomes "".
        props.put("params", params == null ? null : new HashMap<>(params));
        props.put("response", response == null ? "" : response);
        report("send_code", props);
    }

    private void report(String event, Map<String, Object> props) {
        try {
            // Works on a copy so the caller's map stays unchanged. event, game and username are
            // put after the props, so a property with one of those names is overwritten.
            Map<String, Object> map = new HashMap<>(props);
            map.put("event", event);
            map.put("game", SdkConfigManager.getInstance().getGame());
            UserBean user = PritatixUserManager.getInstance().getLoginUser();
            // Events sent while logged out carry no username.
            if (user != null) {
                map.put("username", user.getUsername());
            }
            String url = SdkConfigManager.getInstance().getUrlApi("report");
            Log.d(TAG, event + " " + map);
            // The event is logged before this check, so with no report URL configured it is only
            // logged and never sent.
            if (PreCheck.isAnyBlankOrNull(url)) {
                return;
            }
            // The answer is ignored and nothing is retried.
            HttpUtilsNew.asyncPostJson(url, map, new Callable<String>() {
                @Override
                public void call(String result) {
                    // 上报结果不处理
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
