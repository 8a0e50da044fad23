/*
 * Sends POST requests on a fresh thread for each call and hands the response text to the callback
 * on the main thread through a Handler bound to the main looper. Bodies are either JSON from Gson
 * or a form from HttpUtils.encodeParams, both UTF-8. Failure works as in HttpUtils: a non-200
 * status or an exception yields HttpUtils.NETWORK_ERROR_MSG. A non-null callback is therefore
 * called once per request with some string.
 */
package com.pritatix.sdk.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.pritatix.sdk.callback.Callable;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 异步 POST: 工作线程发送, 主线程回调返回文本 (失败时为 HttpUtils.NETWORK_ERROR_MSG)
 */
public class HttpUtilsNew {

    private static final String TAG = "HttpUtilsNew";
    /**
     * Ten seconds for both connect and read.
     */
    private static final int TIMEOUT = 10000;

    /**
     * POST JSON
     */
    public static void asyncPostJson(String url, Map<String, Object> params, Callable<String> callback) {
        // Gson writes a null map as the body "null".
        String body = new Gson().toJson(params);
        asyncPost(url, body, "application/json; charset=UTF-8", callback);
    }

    /**
     * POST 表单 (application/x-www-form-urlencoded)
     */
    public static void asyncPostNew(String url, Map<String, Object> params, Callable<String> callback) {
        // A null map makes encodeParams catch the exception and return "", so an empty form is
        // posted.
        String body = HttpUtils.encodeParams(params);
        asyncPost(url, body, "application/x-www-form-urlencoded; charset=UTF-8", callback);
    }

    private static void asyncPost(final String url, final String body, final String contentType, final Callable<String> callback) {
        // Uses one unpooled thread per request, with no cancellation.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = post(url, body, contentType);
                // The Handler is bound to the main looper explicitly, so posting works from this
                // worker thread. A null callback still lets the request go out; its result is just
                // dropped.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.call(result);
                        }
                    }
                });
            }
        }).start();
    }

    private static String post(String url, String body, String contentType) {
        HttpURLConnection conn = null;
        try {
            Log.d(TAG, "POST " + url);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // setDoOutput is needed before getOutputStream can send a body. The body is written
            // and closed before getResponseCode, which completes the request.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "POST " + url + " -> " + code);
                return HttpUtils.NETWORK_ERROR_MSG;
            }
            String result = HttpUtils.readBody(conn.getInputStream());
            Log.d(TAG, "POST " + url + " <- " + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "POST " + url + " failed: " + e);
            return HttpUtils.NETWORK_ERROR_MSG;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
