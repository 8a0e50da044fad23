/*
 * Performs synchronous GET requests over HttpURLConnection and also provides the form encoder and
 * body reader that HttpUtilsNew reuses. Any status other than 200, and any exception, yields
 * NETWORK_ERROR_MSG in place of a body, so callers detect failure only by comparing with that
 * constant. Bodies are decoded as UTF-8. Calls block until the server answers or a timeout hits,
 * so they have to run off the main thread, where Android rejects network access.
 */
package com.pritatix.sdk.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 同步 GET 请求 (在工作线程调用); 失败时返回 NETWORK_ERROR_MSG
 */
public class HttpUtils {

    private static final String TAG = "HttpUtils";
    /**
     * Returned in place of the body on every failure; a server answering exactly this text looks
     * like a failure.
     */
    public static final String NETWORK_ERROR_MSG = "您当前网络不佳，请稍后再试";
    /**
     * Five seconds, applied by getForIpv6 to both connect and read.
     */
    private static final int TIMEOUT = 5000;

    /**
     * Sends no extra headers; both timeouts are in milliseconds.
     */
    public static String getNew(String url, int connectTimeout, int readTimeout) {
        return get(url, null, connectTimeout, readTimeout);
    }

    /**
     * GET, 参数拼接为查询串, 并设置请求头 (如 Host)
     */
    public static String getForIpv6(String url, Map<String, Object> queryParams, Map<String, String> headers) {
        StringBuilder sb = new StringBuilder(url);
        if (queryParams != null && queryParams.size() > 0) {
            sb.append(url.contains("?") ? "&" : "?");
            sb.append(encodeParams(queryParams));
        }
        return get(sb.toString(), headers, TIMEOUT, TIMEOUT);
    }

    /**
     * 表单编码: k1=v1&k2=v2 (UTF-8)
     */
    static String encodeParams(Map<String, Object> params) {
        // Pairs follow the map's iteration order, which a HashMap does not fix. A null value
        // becomes empty, so {a:null} gives "a=". URLEncoder writes spaces as '+'. On an exception,
        // including a null map, whatever was built so far is returned.
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append("&");
                }
                Object value = entry.getValue();
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
                        .append(URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Reads in 4 KB chunks until EOF and then closes the stream. Decoding once at the end keeps
     * multibyte UTF-8 characters that span two chunks intact.
     */
    static String readBody(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String get(String url, Map<String, String> headers, int connectTimeout, int readTimeout) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            int code = conn.getResponseCode();
            // Only 200 counts as success, so other 2xx codes such as 204 are also reported as
            // NETWORK_ERROR_MSG.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "GET " + url + " -> " + code);
                return NETWORK_ERROR_MSG;
            }
            return readBody(conn.getInputStream());
        } catch (Exception e) {
            Log.e(TAG, "GET " + url + " failed: " + e);
            return NETWORK_ERROR_MSG;
        } finally {
            // Runs on every path, including the early error returns.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
