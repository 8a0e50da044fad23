/*
 * Encrypts strings with AES under the class key and renders the bytes as Base64, either URL-safe
 * or standard. decrypt accepts both alphabets by mapping '-' and '_' back before decoding. Both
 * directions return "" for empty input and for any failure, so a caller cannot tell a failure from
 * an empty plaintext.
 */
package com.pritatix.sdk.util;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding 加解密, 密文为 Base64 文本
 */
public class AesUtil {

    private static final String ALGORITHM = "AES/ECB/PKCS5Padding";
    private static final String KEY = "Pritatix#SdkKey1";

    /**
     * 加密, 结果为 URL 安全的 Base64 (可直接放入链接参数)
     */
    public static String aesEncrypt(String plain) {
        return aesEncrypt(plain, true);
    }

    /**
     * 加密
     *
     * @param urlSafe true: URL 安全的 Base64 ('-' '_'), false: 标准 Base64 ('+' '/')
     */
    public static String aesEncrypt(String plain, boolean urlSafe) {
        if (TextUtils.isEmpty(plain)) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] bytes = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the text on one line, and URL_SAFE swaps '+' and '/' for '-' and '_'.
            // The '=' padding is still kept.
            int flags = urlSafe ? Base64.NO_WRAP | Base64.URL_SAFE : Base64.NO_WRAP;
            return Base64.encodeToString(bytes, flags);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 解密 (两种 Base64 均可), 空文本或无效密文返回 ""
     */
    public static String decrypt(String cipherText) {
        if (TextUtils.isEmpty(cipherText)) {
            return "";
        }
        try {
            // Turning the URL-safe alphabet back into the standard one lets Base64.DEFAULT decode
            // either form; for example "ab-_" becomes "ab+/". trim drops surrounding whitespace
            // and line breaks first.
            String text = cipherText.trim().replace('-', '+').replace('_', '/');
            byte[] bytes = Base64.decode(text, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Same result as decrypt, under a second name.
     */
    public static String aesDecrypt(String cipherText) {
        return decrypt(cipherText);
    }
}
