/*
 * DES-encrypts a password with the class key and returns one line of standard Base64; empty input
 * and any failure give "".
 */
package com.pritatix.sdk.util;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 密码 DES 加密 (DES/ECB/PKCS5Padding, Base64)
 */
public class DesUtil {

    private static final String KEY = "Pritatix";

    public static String encrypt(String password) {
        if (TextUtils.isEmpty(password)) {
            return "";
        }
        try {
            // DESKeySpec reads the first 8 bytes of the given array as the key.
            DESKeySpec keySpec = new DESKeySpec(KEY.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
            byte[] bytes = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
