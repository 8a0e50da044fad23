/*
 * Explains a set of runtime permissions and reports which of them end up granted. The constructor
 * reads the JSON param, and show skips the dialog when nothing is missing. "OK" requests the
 * missing permissions through QCPermissionHelper and parks the dialog in sWaiting until the host
 * forwards the results to the static onRequestPermissionsResult. onRequestResult then sorts every
 * listed permission into AGREE or DISAGREE using the results or the current status, and finish
 * hands both arrays to the callback. Only one request waits at a time; a later request replaces
 * the earlier one in sWaiting.
 */
package com.pritatix.sdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.ResUtil;
import com.privirix.sdk.QCPermissionHelper;
import com.privirix.sdk.QCPermissionStatus;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 权限申请说明弹窗
 * param: {"permissions":["android.permission.XXX", ...], "desc":"说明文字"} ("desc" may be left out).
 * The dialog explains the permissions; "去授权" asks for the ones not granted yet, "暂不授权" refuses all.
 * The callback gets {"AGREE": granted names, "DISAGREE": refused names}; when every permission is
 * already granted it gets that at once, without the dialog.
 */
public class PermissionTipDialog extends Dialog {
    private static final String TAG = "PermissionTipDialog";

    /**
     * Picks out this dialog's request among the activity's permission results; all other codes are
     * ignored.
     */
    private static final int REQUEST_CODE = 1301;

    // The dialog whose permission request waits for onRequestPermissionsResult.
    private static PermissionTipDialog sWaiting;

    private final Activity mActivity;
    private final Callable<Map<String, String[]>> mCallback;
    /**
     * Stays empty when param cannot be parsed; show then finds nothing missing and reports two
     * empty arrays without showing anything.
     */
    private String[] mPermissions = new String[0];
    private String mDesc = "";

    public PermissionTipDialog(Activity activity, String param, Callable<Map<String, String[]>> callback) {
        super(activity);
        mActivity = activity;
        mCallback = callback;
        try {
            JSONObject json = new JSONObject(param);
            // getJSONArray throws when "permissions" is missing, which lands in the catch and
            // leaves the defaults in place.
            JSONArray array = json.getJSONArray("permissions");
            mPermissions = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                mPermissions[i] = array.getString(i);
            }
            // optString gives "" when "desc" is absent, which selects the default text in
            // onCreate.
            mDesc = json.optString("desc");
        } catch (Exception e) {
            Log.e(TAG, "param error: " + param);
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResUtil.getResId(mActivity, "layout", "lt_permission_tip_dialog"));
        // Because back cannot close the dialog, the only ways out are the two buttons, and both
        // lead to a callback.
        setCancelable(false);

        StringBuilder content = new StringBuilder(TextUtils.isEmpty(mDesc)
                ? ResUtil.getString(mActivity, "lt_permission_tip_default_desc") : mDesc);
        for (String permission : mPermissions) {
            // Shows only the last dotted segment, so "android.permission.CAMERA" appears as
            // "CAMERA"; a name without a dot appears whole because lastIndexOf returns -1.
            content.append("\n· ").append(permission.substring(permission.lastIndexOf('.') + 1));
        }
        ((TextView) findViewById(ResUtil.getResId(mActivity, "id", "lt_permission_tip_content"))).setText(content);

        findViewById(ResUtil.getResId(mActivity, "id", "lt_permission_tip_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Refusal reports every listed permission as DISAGREE, including ones already
                // granted.
                finish(new ArrayList<String>(), Arrays.asList(mPermissions));
            }
        });
        findViewById(ResUtil.getResId(mActivity, "id", "lt_permission_tip_ok")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The dialog closes before the system permission prompt appears.
                requestPermissions();
            }
        });
    }

    @Override
    public void show() {
        // All granted means an immediate callback, with onCreate never running.
        if (notGranted().length == 0) {
            finish(Arrays.asList(mPermissions), new ArrayList<String>());
            return;
        }
        super.show();
    }

    private void requestPermissions() {
        // Set before asking, so a result delivered during the request still finds this dialog.
        sWaiting = this;
        if (!QCPermissionHelper.getInstance().requestPermissions(mActivity, notGranted(), REQUEST_CODE)) {
            // Nothing was asked (e.g. refused for good): answer with the current state.
            sWaiting = null;
            // Empty arrays make every permission fall back to its current status in
            // onRequestResult.
            onRequestResult(new String[0], new int[0]);
        }
    }

    /**
     * PritatixSDK forwards the activity's permission results here; only this dialog's request is taken.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // sWaiting is cleared before delivery, so a repeated delivery is dropped.
        if (requestCode != REQUEST_CODE || sWaiting == null) {
            return;
        }
        PermissionTipDialog dialog = sWaiting;
        sWaiting = null;
        dialog.onRequestResult(permissions, grantResults);
    }

    private void onRequestResult(String[] permissions, int[] grantResults) {
        List<String> agree = new ArrayList<String>();
        List<String> disagree = new ArrayList<String>();
        List<String> asked = Arrays.asList(permissions);
        for (String permission : mPermissions) {
            // A permission that was not asked (already granted beforehand) or has no matching
            // grant result uses its current status. With [CAMERA, RECORD_AUDIO], CAMERA granted
            // earlier, and results [RECORD_AUDIO] -> [DENIED], AGREE is [CAMERA] and DISAGREE is
            // [RECORD_AUDIO].
            int index = asked.indexOf(permission);
            boolean granted = index >= 0 && index < grantResults.length
                    ? grantResults[index] == PackageManager.PERMISSION_GRANTED
                    : isGranted(permission);
            if (granted) {
                agree.add(permission);
            } else {
                disagree.add(permission);
            }
        }
        finish(agree, disagree);
    }

    /**
     * Keeps the order of mPermissions.
     */
    private String[] notGranted() {
        List<String> list = new ArrayList<String>();
        for (String permission : mPermissions) {
            if (!isGranted(permission)) {
                list.add(permission);
            }
        }
        return list.toArray(new String[0]);
    }

    private boolean isGranted(String permission) {
        // Any status other than PERMISSION_GRANTED counts as not granted.
        return QCPermissionHelper.getInstance().getPermissionStatus(mActivity, permission) == QCPermissionStatus.PERMISSION_GRANTED;
    }

    /**
     * The result is logged even without a callback; both arrays are never null but may be empty.
     */
    private void finish(List<String> agree, List<String> disagree) {
        Log.d(TAG, "permission result: agree = " + agree + ", disagree = " + disagree);
        if (mCallback == null) {
            return;
        }
        Map<String, String[]> map = new HashMap<String, String[]>();
        map.put("AGREE", agree.toArray(new String[0]));
        map.put("DISAGREE", disagree.toArray(new String[0]));
        mCallback.call(map);
    }
}
