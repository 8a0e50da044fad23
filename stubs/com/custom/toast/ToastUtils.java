// Stand-in for the small "com.custom.toast" toast library (not served by any registry):
// ToastUtils.show(text) shows a short Toast on the UI thread of the current activity.
package com.custom.toast;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.privirix.sdk.Toolkit.ToolUtil;

public class ToastUtils {

    private static final String TAG = "ToastUtils";

    public static void show(final String text) {
        final Activity activity = ToolUtil.currentActivity;
        Log.d(TAG, "show: " + text);
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
