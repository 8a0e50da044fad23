/*
 * Shows a plain dialog naming the account being authorized. The close button dismisses it and then
 * notifies the caller. The layout and view ids are looked up by name through ResUtil.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.StringUtil;
import com.pritatix.sdk.view.ClickProxy;

/**
 * 授权登录说明
 */
public class AuthLoginPolicyDialog {
    private final Activity mActivity;
    private final UserBean mUserBean;

    public AuthLoginPolicyDialog(Activity activity, UserBean userBean) {
        this.mActivity = activity;
        this.mUserBean = userBean;
    }

    /**
     * @param callback 关闭后回调，可为空
     */
    public void show(final Callable callback) {
        // Any exception while the dialog is being built is caught and printed; in that case
        // nothing is shown and the callback never runs.
        try {
            final Dialog dialog = new Dialog(mActivity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(ResUtil.getResId(mActivity, "layout", "lt_auth_login_policy_dialog"));
            TextView tvAccount = dialog.findViewById(ResUtil.getResId(mActivity, "id", "lt_tv_auth_account"));
            Button btnClose = dialog.findViewById(ResUtil.getResId(mActivity, "id", "lt_btn_close"));
            // With no user, the account text keeps whatever the layout sets.
            if (mUserBean != null) {
                tvAccount.setText("授权账号：" + StringUtil.getAccountName(mUserBean.getUsername()));
            }
            btnClose.setOnClickListener(new ClickProxy(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the callback runs; the callback receives the
                    // string "close".
                    dialog.dismiss();
                    if (callback != null) {
                        callback.call("close");
                    }
                }
            }));
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
