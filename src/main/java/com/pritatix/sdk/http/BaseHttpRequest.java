/*
 * Both public methods run the same request. It can show a progress tip, posts asynchronously
 * through HttpUtilsNew, then turns the raw text into a BaseBean with parse and passes it to the
 * callback. parse turns the network-error text into a bean with status "-1". It decrypts a
 * non-empty data field with AesUtil and returns null for an empty or unreadable answer, so
 * callbacks must handle a null bean.
 */
package com.pritatix.sdk.http;

import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.AesUtil;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.HttpUtilsNew;
import com.pritatix.sdk.util.ProgressUtil;

import java.util.Map;

/**
 * 账号接口请求: POST 表单, 返回 {status, message, data}, data 解密后回调 (主线程).
 * 网络失败时回调 status "-1" + 网络提示; 返回无法解析时回调 null.
 */
public class BaseHttpRequest {

    private static final String TAG = "BaseHttpRequest";
    private static final String STATUS_NETWORK_ERROR = "-1";

    /**
     * Created eagerly. The class holds no per-request fields, so one instance serves every call.
     */
    private static final BaseHttpRequest INSTANCE = new BaseHttpRequest();

    public static BaseHttpRequest getInstance() {
        return INSTANCE;
    }

    /**
     * 登录服务器请求
     *
     * @param uiStatus 是否阻止UI状态 (显示加载提示)
     */
    public void loginRequest(Activity activity, boolean uiStatus, String url, Map<String, Object> params, Callable<BaseBean> callback) {
        request(activity, uiStatus, url, params, callback);
    }

    /**
     * 账号服务器请求
     *
     * @param uiStatus 是否阻止UI状态 (显示加载提示)
     */
    public void memberRequest(Activity activity, boolean uiStatus, String url, Map<String, Object> params, Callable<BaseBean> callback) {
        request(activity, uiStatus, url, params, callback);
    }

    private void request(Activity activity, final boolean uiStatus, final String url, Map<String, Object> params, final Callable<BaseBean> callback) {
        // The tip is dismissed in the callback under the same flag, whatever the answer is.
        if (uiStatus) {
            ProgressUtil.showTip(activity, "");
        }
        HttpUtilsNew.asyncPostNew(url, params, new Callable<String>() {
            @Override
            public void call(String result) {
                if (uiStatus) {
                    ProgressUtil.dismiss();
                }
                BaseBean baseBean = parse(url, result);
                if (callback != null) {
                    callback.call(baseBean);
                }
            }
        });
    }

    private BaseBean parse(String url, String result) {
        // A result equal to HttpUtils.NETWORK_ERROR_MSG is never parsed. It becomes status "-1"
        // with that text as the message and empty data.
        if (HttpUtils.NETWORK_ERROR_MSG.equals(result)) {
            BaseBean baseBean = new BaseBean();
            baseBean.setStatus(STATUS_NETWORK_ERROR);
            baseBean.setMessage(result);
            baseBean.setData("");
            baseBean.setOriginalResponse(result);
            return baseBean;
        }
        try {
            BaseBean baseBean = new Gson().fromJson(result, BaseBean.class);
            // Gson returns null for empty input, and that case is reported as null here.
            if (baseBean == null) {
                Log.e(TAG, url + " empty response");
                return null;
            }
            baseBean.setOriginalResponse(result);
            String data = baseBean.getData();
            // Null or empty data becomes "", so a returned bean never holds null data. A
            // decryption exception falls into the catch and turns the whole answer into null.
            baseBean.setData(data == null || data.length() == 0 ? "" : AesUtil.decrypt(data));
            return baseBean;
        } catch (Exception e) {
            Log.e(TAG, url + " bad response: " + result);
            e.printStackTrace();
            return null;
        }
    }
}
