/*
 * Copies one file byte for byte and reports failure as a false return instead of throwing.
 */
package com.privirix.sdk.Toolkit;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * Copies srcPath to dstPath (creating dstPath's folder). false when the copy fails.
     */
    public static boolean copyFile(String srcPath, String dstPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File dst = new File(dstPath);
            // A bare file name has no parent, so no folder is made. The result of mkdirs is
            // ignored, so a folder that could not be made shows up later as the FileOutputStream
            // failing.
            if (dst.getParentFile() != null) {
                dst.getParentFile().mkdirs();
            }
            in = new FileInputStream(srcPath);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The return value is fixed before finally runs, so both streams are still closed. An
            // error while closing is only printed and does not turn a finished copy into false.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "copyFile " + srcPath + " -> " + dstPath + " failed: " + e.getMessage());
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
