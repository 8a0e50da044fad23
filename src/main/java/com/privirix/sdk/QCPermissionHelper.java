package com.privirix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission state. Android does not say whether a permission was ever requested, so each
 * request is remembered in SharedPreferences: a permission that was requested, is not granted and
 * needs no rationale was denied with "don't ask again".
 */
public class QCPermissionHelper {
    private static final String TAG = "QCPermissionHelper";
    private static final String PREFS_NAME = "qc_permission_requested";

    private static QCPermissionHelper sInstance;

    public static synchronized QCPermissionHelper getInstance() {
        if (sInstance == null) {
            sInstance = new QCPermissionHelper();
        }
        return sInstance;
    }

    public QCPermissionStatus getPermissionStatus(Activity activity, String permission) {
        // Below API 23 permissions are granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return QCPermissionStatus.PERMISSION_GRANTED;
        }
        boolean requested = getPrefs(activity).getBoolean(permission, false);
        if (requested && !activity.shouldShowRequestPermissionRationale(permission)) {
            return QCPermissionStatus.PERMISSION_DISABLED;
        }
        return QCPermissionStatus.PERMISSION_DENIED;
    }

    /**
     * Asks for the permissions that are not granted yet. true when a request was started (the
     * answer comes to the activity's onRequestPermissionsResult with requestCode).
     */
    public boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        List<String> needed = new ArrayList<String>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                needed.add(permission);
            }
        }
        if (needed.isEmpty()) {
            return false;
        }
        SharedPreferences.Editor editor = getPrefs(activity).edit();
        for (String permission : needed) {
            editor.putBoolean(permission, true);
        }
        editor.apply();
        Log.d(TAG, "requestPermissions: " + needed);
        activity.requestPermissions(needed.toArray(new String[needed.size()]), requestCode);
        return true;
    }

    private SharedPreferences getPrefs(Activity activity) {
        return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
