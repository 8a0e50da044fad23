package com;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class WechatUtil {
    private static final String TAG = "WechatUtil";

    /**
     * The bitmap as JPEG bytes no longer than limit (bytes; WechatDelegate passes 32 * 1024 - 1,
     * WeChat's thumbnail limit). The quality is lowered step by step, then the picture is scaled
     * down until it fits.
     */
    public static byte[] bitmap2Bytes(Bitmap bmp, int limit) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Bitmap current = bmp;
        int quality = 100;
        current.compress(Bitmap.CompressFormat.JPEG, quality, output);
        while (output.size() > limit) {
            if (quality > 10) {
                quality -= 10;
            } else {
                int width = current.getWidth() * 3 / 4;
                int height = current.getHeight() * 3 / 4;
                if (width < 1 || height < 1) {
                    break;
                }
                current = Bitmap.createScaledBitmap(current, width, height, true);
            }
            output.reset();
            current.compress(Bitmap.CompressFormat.JPEG, quality, output);
        }
        return output.toByteArray();
    }

    public static Bitmap decodeResource(Resources res, int resId) {
        return BitmapFactory.decodeResource(res, resId);
    }
}
