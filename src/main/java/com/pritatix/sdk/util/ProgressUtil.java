/*
 * Keeps at most one progress dialog in a static field. showTip replaces it on the UI thread, and
 * dismiss closes it and forgets it.
 */
package com.pritatix.sdk.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;

/**
 * 请求中的加载提示
 */
public class ProgressUtil {

    private static ProgressDialog sDialog;

    public static void showTip(final Activity activity, final String msg) {
        // No dialog is shown for an absent or finishing activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Closing the previous dialog first means repeated calls leave only the newest
                    // one on screen.
                    dismiss();
                    ProgressDialog dialog = new ProgressDialog(activity);
                    if (!TextUtils.isEmpty(msg)) {
                        dialog.setMessage(msg);
                    }
                    // Touching outside does not close the dialog; cancelability by the back key is
                    // left at the default.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    // The dialog is stored only after show succeeds, so a failed show leaves no
                    // dialog recorded.
                    sDialog = dialog;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void dismiss() {
        try {
            if (sDialog != null) {
                sDialog.dismiss();
                sDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
