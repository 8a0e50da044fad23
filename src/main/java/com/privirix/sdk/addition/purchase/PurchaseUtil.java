/*
 * Sends the pre-order request for a purchase. It builds a URL-encoded form from the transaction,
 * posts it to the given URL on a new thread, stores the reply body on the transaction and reports
 * a QCErrorCode ordinal to the handler. The handler is called once, on that worker thread, after
 * the connection is released. This happens alike for a 200 reply, any other status, or an
 * exception.
 */
package com.privirix.sdk.addition.purchase;

import android.util.Log;

import com.privirix.sdk.QCErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class PurchaseUtil {
    private static final String TAG = "PurchaseUtil";

    /**
     * Posts the order (form: userId, channel, cost, currency, transactionId, sku) to preOrderUrl on
     * a worker thread. HTTP 200: the body goes to trans data "extra" and the handler gets SUCCESS;
     * otherwise the handler gets NETWORK_ERROR.
     */
    public static void PrePurchase(final String userId, final String channel, final PurchaseTransaction trans,
                                   final PrePurchaseHandler handler, final String preOrderUrl) {
        new Thread() {
            @Override
            public void run() {
                // The LinkedHashMap keeps insertion order, so the form fields always go out as
                // userId, channel, cost, currency, transactionId, sku.
                Map<String, String> params = new LinkedHashMap<String, String>();
                params.put("userId", userId);
                params.put("channel", channel);
                params.put("cost", trans.getCost());
                params.put("currency", trans.getCurrency());
                params.put("transactionId", trans.getTransactionId());
                params.put("sku", trans.GetData("sku"));
                // The code starts as the failure code and becomes SUCCESS only on a 200 reply, so
                // every exception path and every other status is reported as NETWORK_ERROR.
                int code = QCErrorCode.NETWORK_ERROR.ordinal();
                HttpURLConnection conn = null;
                try {
                    StringBuilder form = new StringBuilder();
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        if (form.length() > 0) {
                            form.append('&');
                        }
                        // A null value is sent as an empty field. For example, userId "u1",
                        // channel "a b", cost "6", currency "CNY", transactionId "t9" and sku null
                        // give "userId=u1&channel=a+b&cost=6&currency=CNY&transactionId=t9&sku=".
                        form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                    }
                    byte[] body = form.toString().getBytes("UTF-8");
                    conn = (HttpURLConnection) new URL(preOrderUrl).openConnection();
                    conn.setRequestMethod("POST");
                    // The limits are 10 seconds to connect and 10 seconds per read. A timeout
                    // throws, so it ends as NETWORK_ERROR.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(body);
                    out.close();

                    // Only exactly 200 counts as success; any other status, including other 2xx
                    // codes, is logged and leaves the failure code.
                    int status = conn.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        ByteArrayOutputStream result = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            result.write(buffer, 0, len);
                        }
                        in.close();
                        // The whole body is collected before it is decoded, so a multi-byte UTF-8
                        // character split across two 4096-byte reads still decodes correctly.
                        String extra = result.toString("UTF-8");
                        Log.d(TAG, "PrePurchase result: " + extra);
                        // This is stored before the handler runs, so the handler can read the
                        // reply with GetData("extra") from the transaction it is given.
                        trans.AddData("extra", extra);
                        code = QCErrorCode.SUCCESS.ordinal();
                    } else {
                        Log.e(TAG, "PrePurchase http status " + status);
                    }
                } catch (Exception e) {
                    // Only the stack trace is printed; the code stays NETWORK_ERROR and the
                    // handler is still called below.
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                handler.handle(code, trans);
            }
        }.start();
    }
}
