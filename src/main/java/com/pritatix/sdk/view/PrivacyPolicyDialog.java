package com.pritatix.sdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.ResUtil;

/**
 * Shows one of the agreement pages in a web view: type 3 user agreement, 1 privacy policy,
 * 4 personal-information collection list, 5 third-party sharing list. The page address comes
 * from the config's named URLs.
 */
public class PrivacyPolicyDialog {
    private static final String TAG = "PrivacyPolicyDialog";

    private final Activity mActivity;

    /**
     * @param isFirstShow kept for the callers (always false here: no consent is asked on this page)
     * @param isPrivacy   kept for the callers; the page shown is chosen by show's type
     */
    public PrivacyPolicyDialog(Activity activity, boolean isFirstShow, boolean isPrivacy) {
        mActivity = activity;
    }

    /**
     * @param type     3 user agreement, 1 privacy policy, 4 collection list, 5 third-party list
     * @param callable called with the type when the page is closed; may be null
     */
    public void show(final int type, final Callable callable) {
        String title;
        String urlName;
        switch (type) {
            case 1:
                title = "星河隐私政策";
                urlName = "privacy";
                break;
            case 4:
                title = "个人信息收集清单";
                urlName = "collection";
                break;
            case 5:
                title = "第三方信息共享清单";
                urlName = "thirdParty";
                break;
            default:
                title = "星河用户协议";
                urlName = "agreement";
                break;
        }
        String url = SdkConfigManager.getInstance().getUrlApi(urlName);
        Log.d(TAG, "show " + type + " " + url);

        final Dialog dialog = new Dialog(mActivity, SystemBaseDialog.getThemeResId(mActivity));
        View view = LayoutInflater.from(dialog.getContext()).inflate(ResUtil.getResId(mActivity, "layout", "lt_privacy_policy_dialog"), null);
        TextView tvTitle = view.findViewById(ResUtil.getId(mActivity, "lt_tv_policy_title"));
        WebView webView = view.findViewById(ResUtil.getId(mActivity, "lt_wv_policy"));
        Button btnClose = view.findViewById(ResUtil.getId(mActivity, "lt_btn_policy_close"));
        tvTitle.setText(title);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        btnClose.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callable != null) {
                    callable.call(type);
                }
            }
        }));
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.show();
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }
}
