/*
 * Fetches the ad configuration and posts ad reports through HttpUtilsNew's form POST, whose
 * callbacks run on the main thread. getConfigInfo sends the game and channel number and expects a
 * JSON envelope whose "status" is "0". It then AES-decrypts the "data" field with AesUtil and
 * parses it with Gson into a map for the caller. The two report entry points both go through
 * postReport, which only logs the server's answer. makeAdReportLog builds a map of the kind
 * doAdReportLog takes.
 */
package com.pritatix.sdk.util;

import android.content.Context;
import android.util.Log;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.callback.Callable;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 广告配置与上报
 * The ad ids come from the platform's adConfig API, ad events go to its adReport API (both URLs from
 * SdkConfigManager.getUrlApi).
 */
public class AdConfigUtil {
    private static final String TAG = "AdConfigUtil";

    /**
     * Created lazily by getInstance; the method is synchronized so that concurrent first calls
     * share one instance.
     */
    private static AdConfigUtil sInstance;

    public interface AdconfigCallback {
        /**
         * @param map the decrypted config, its ad ids under "m" (appid, reward, interstitial)
         */
        void success(Map<String, Object> map);

        void fail();
    }

    private AdConfigUtil() {
    }

    public static synchronized AdConfigUtil getInstance() {
        if (sInstance == null) {
            sInstance = new AdConfigUtil();
        }
        return sInstance;
    }

    /**
     * 获取广告配置
     */
    public void getConfigInfo(Context ctx, final AdconfigCallback callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("game", SdkConfigManager.getInstance().getGame());
        params.put("channelNo", SdkConfigManager.getInstance().getChannelNo());
        // HttpUtilsNew delivers this result on the main thread, so callback.success and
        // callback.fail also run there.
        HttpUtilsNew.asyncPostNew(SdkConfigManager.getInstance().getUrlApi("adConfig"), params, new Callable<String>() {
            @Override
            public void call(String result) {
                Log.d(TAG, "getConfigInfo result: " + result);
                try {
                    JSONObject json = new JSONObject(result);
                    // Every other outcome ends in callback.fail. A status other than "0", the
                    // network error text (not JSON, so JSONObject throws), or a failed decryption
                    // all get there. A failed decryption gives "", which Gson turns into a null
                    // map.
                    if ("0".equals(json.optString("status"))) {
                        String data = AesUtil.decrypt(json.optString("data"));
                        Map<String, Object> map = JsonUtil.getInstance().fromJson(data, Map.class);
                        if (map != null) {
                            callback.success(map);
                            // Returning here skips the trailing fail, so the caller gets exactly
                            // one of success or fail.
                            return;
                        }
                    }
                    Log.e(TAG, "getConfigInfo fail: " + json.optString("message"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                callback.fail();
            }
        });
    }

    /**
     * 上报广告日志
     */
    public void doAdReportLog(Map<String, Object> infoMap) {
        postReport(infoMap);
    }

    /**
     * 上报游戏传回的广告事件数据 (the "data" of an ad reward, see ChannelDelegate.startPlugAd)
     */
    public void reportAdEvent(String data) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("data", data);
        postReport(params);
    }

    /**
     * 拼接广告上报数据: the plug's own fields plus the report type, game, channel number and time.
     */
    public Map<String, Object> makeAdReportLog(Context ctx, int type, Map<String, Object> localInfo) {
        // Works on a copy, so the caller's map stays unchanged. The four keys added below
        // overwrite same-named entries from localInfo, and time is epoch milliseconds as text.
        Map<String, Object> logMap = new HashMap<String, Object>(localInfo);
        logMap.put("type", type);
        logMap.put("game", SdkConfigManager.getInstance().getGame());
        logMap.put("channelNo", SdkConfigManager.getInstance().getChannelNo());
        logMap.put("time", String.valueOf(System.currentTimeMillis()));
        return logMap;
    }

    private void postReport(Map<String, Object> params) {
        // The report is sent once with no retry, and nothing but a log line reacts to the answer.
        HttpUtilsNew.asyncPostNew(SdkConfigManager.getInstance().getUrlApi("adReport"), params, new Callable<String>() {
            @Override
            public void call(String result) {
                Log.d(TAG, "ad report result: " + result);
            }
        });
    }
}
