/*
 * Encrypts a cookie with AES whose key is the first 16 hex characters of the MD5 of the given
 * time. The receiver therefore needs the same time value to rebuild the key. Empty cookies and any
 * failure give "".
 */
package com.pritatix.sdk.util;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 移动端 cookie 加密
 */
public class CookieUtil {

    /**
     * AES/ECB/PKCS5Padding 加密 cookie, 密钥为 MD5(time) 的前 16 位, 结果 Base64; 同样的输入得到同样的结果
     */
    public static String encryptMobileCookie(String cookie, String time) {
        if (TextUtils.isEmpty(cookie)) {
            return "";
        }
        try {
            // Sixteen hex characters encode to 16 UTF-8 bytes, an AES-128 key. A null time is
            // hashed as the text "null". If MD5Util returns "", substring throws, and the catch
            // below returns "".
            String key = MD5Util.getMD5(String.valueOf(time)).substring(0, 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] bytes = cipher.doFinal(cookie.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
