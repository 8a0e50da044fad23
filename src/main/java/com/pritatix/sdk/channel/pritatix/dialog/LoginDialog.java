/*
 * Shows a password login screen: the constructor registers initView as the sub-view callback and
 * then sets the "lt_login_dialog" layout, title and back type. initView prefills the account and
 * wires the login button, which reports the click, checks that neither field is blank and hands
 * the values to login. login builds a UserBean, sends it through
 * CommonHttpService.userNamePwdLogin and passes whatever comes back to
 * PritatixUserManager.handleLoginResponse.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.util.DesUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ClickProxy;

/**
 * Password login: the account arrives prefilled, the user types the password.
 */
public class LoginDialog extends CommonScaleDialog {
    private static final String TAG = "LoginDialog";

    private final Activity mActivity;
    private final String mAccount;

    public LoginDialog(Activity activity, String account) {
        super(activity);
        mActivity = activity;
        mAccount = account;
        // The listener is set before setSubContentView, so it is already in place when that
        // layout's views are created.
        setOnCreateSubViewListener(new IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View view, int orientation) {
                initView(view);
            }
        });
        setSubContentView("lt_login_dialog", true, 1);
        setIDialogName(TAG);
        setLtTitle("账号密码登录");
        setBackType(1);
    }

    private void initView(View view) {
        final EditText accountEdit = view.findViewById(ResUtil.getId(mActivity, "lt_et_account"));
        final EditText passwordEdit = view.findViewById(ResUtil.getId(mActivity, "lt_et_password"));
        Button loginBtn = view.findViewById(ResUtil.getId(mActivity, "lt_btn_login"));
        // The prefill is only a starting value: the click handler reads the field, so an account
        // the user has edited is the one that gets sent.
        accountEdit.setText(mAccount);
        loginBtn.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShushuLogHelper.getInstance().clickReport(mActivity, "账密登录");
                String account = accountEdit.getText().toString().trim();
                // Only the account is trimmed; spaces around the password stay part of it, so a
                // password typed with a trailing space is encrypted and sent with that space.
                String password = passwordEdit.getText().toString();
                if (PreCheck.isAnyBlankOrNull(account)) {
                    ToastUtils.show("请输入雷霆账号或手机号");
                    return;
                }
                if (PreCheck.isAnyBlank(password)) {
                    ToastUtils.show("请输入密码");
                    return;
                }
                login(account, password);
            }
        }));
    }

    private void login(String account, String password) {
        UserBean userBean = new UserBean();
        userBean.setUsername(account);
        // Passwords travel DES-encrypted, as in the other password requests.
        userBean.setUserpwd(DesUtil.encrypt(password));
        CommonHttpService.getInstance().userNamePwdLogin(mActivity, userBean, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean param) {
                // The "PwdLogin" tag marks this path for the shared response handling, which also
                // receives the upstream SMS login results.
                PritatixUserManager.getInstance().handleLoginResponse(mActivity, param, "PwdLogin");
            }
        });
    }
}
