/*
 * Offers change-password and set-password forms on one layout. createDialog builds the Dialog and
 * stores its fields, then showModifyPwd or showSetPwd attaches its own confirm handler, so
 * createDialog has to run before mBtnConfirm is touched. When a code is needed, sendCode sends it
 * to the user's stored phone, opens a PhoneCodeVerifyDialog on the first success and hands each
 * typed code to an onCode callback that submits the password. Every submit ends in resultCallable,
 * which on status "0" closes the code screen if it is still stacked, dismisses the form and shows
 * the success text.
 */
package com.pritatix.sdk.channel.pritatix.presenter;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.dialog.PhoneCodeVerifyDialog;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.channel.pritatix.view.CommonViewUtil;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.StringUtil;
import com.pritatix.sdk.view.ClickProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改密码 / 设置密码
 */
public class PasswordPresenter {
    private static final String TAG = "PasswordPresenter";
    private final Activity mActivity;
    private final UserBean mUserBean;
    /**
     * Set by each createDialog call together with the three fields below, so a later show call
     * replaces them.
     */
    private Dialog mDialog;
    private EditText mEtOldPwd;
    private EditText mEtNewPwd;
    private Button mBtnConfirm;
    /**
     * Null until the first successful send; afterwards it points at the last code screen opened,
     * even after that screen has closed.
     */
    private PhoneCodeVerifyDialog mPhoneCodeVerifyDialog;

    public PasswordPresenter(Activity activity, UserBean userBean) {
        this.mActivity = activity;
        this.mUserBean = userBean;
    }

    /**
     * 修改密码
     * @param modifyPwdType 0有旧密码：旧密码+新密码  1没有旧密码：新密码+绑定手机的验证码
     */
    public void showModifyPwd(String modifyPwdType) {
        // Any value other than "0", null included, takes the path without an old password.
        final boolean hasOldPwd = "0".equals(modifyPwdType);
        createDialog("修改密码", hasOldPwd);
        mBtnConfirm.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String newPwd = mEtNewPwd.getText().toString().trim();
                // Read even when the field is hidden; the value is ignored unless hasOldPwd is
                // true.
                String oldPwd = mEtOldPwd.getText().toString().trim();
                if (hasOldPwd && PreCheck.isAnyBlankOrNull(oldPwd)) {
                    ToastUtils.show("请输入旧密码");
                    return;
                }
                if (PreCheck.isAnyBlankOrNull(newPwd)) {
                    ToastUtils.show("请输入新密码");
                    return;
                }
                if (hasOldPwd) {
                    // 有旧密码：手机号留空，旧密码代替验证码提交到修改密码接口
                    CommonHttpService.getInstance().resetPwdByPhone(mActivity, mUserBean.getUsername(), newPwd, "", oldPwd, resultCallable("密码修改成功", false));
                } else {
                    // newPwd is captured when the button is tapped, so the code callback submits
                    // that value even if the field changes while the code screen is open.
                    sendCode(true, new Callable<String>() {
                        @Override
                        public void call(String code) {
                            // The phone sent here is the stored one the code went to, not a typed
                            // number.
                            CommonHttpService.getInstance().resetPwdByPhone(mActivity, mUserBean.getUsername(), newPwd, mUserBean.getPhone(), code, resultCallable("密码修改成功", false));
                        }
                    });
                }
            }
        }));
        mDialog.show();
        ShushuLogHelper.getInstance().viewReport(mActivity, "修改密码", "");
    }

    /**
     * 设置密码（帐号还没有密码）：新密码+绑定手机的验证码；没有绑定手机时只凭登录态
     */
    public void showSetPwd() {
        createDialog("设置密码", false);
        mBtnConfirm.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String newPwd = mEtNewPwd.getText().toString().trim();
                if (PreCheck.isAnyBlankOrNull(newPwd)) {
                    ToastUtils.show("请输入新密码");
                    return;
                }
                // Only "1" counts as bound; null or any other value skips the code.
                if (!"1".equals(mUserBean.getBind())) {
                    // 没有绑定手机时无处发送验证码，凭登录态设置
                    CommonHttpService.getInstance().setPwd(mActivity, mUserBean.getUsername(), newPwd, "", mUserBean.getToken(), resultCallable("密码设置成功", true));
                    return;
                }
                sendCode(true, new Callable<String>() {
                    @Override
                    public void call(String code) {
                        // The code typed on the code screen fills the slot that the unbound path
                        // leaves empty, and the session token goes with it.
                        CommonHttpService.getInstance().setPwd(mActivity, mUserBean.getUsername(), newPwd, code, mUserBean.getToken(), resultCallable("密码设置成功", true));
                    }
                });
            }
        }));
        mDialog.show();
        ShushuLogHelper.getInstance().viewReport(mActivity, "设置密码", "");
    }

    private void createDialog(String title, boolean needOldPwd) {
        mDialog = new Dialog(mActivity);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(ResUtil.getResId(mActivity, "layout", "lt_password_dialog"));
        TextView tvTitle = mDialog.findViewById(ResUtil.getResId(mActivity, "id", "lt_tv_title"));
        mEtOldPwd = mDialog.findViewById(ResUtil.getResId(mActivity, "id", "lt_et_old_pwd"));
        mEtNewPwd = mDialog.findViewById(ResUtil.getResId(mActivity, "id", "lt_et_new_pwd"));
        mBtnConfirm = mDialog.findViewById(ResUtil.getResId(mActivity, "id", "lt_btn_confirm"));
        Button btnClose = mDialog.findViewById(ResUtil.getResId(mActivity, "id", "lt_btn_close"));
        tvTitle.setText(title);
        // GONE rather than INVISIBLE, so the hidden field takes no space in the form.
        mEtOldPwd.setVisibility(needOldPwd ? View.VISIBLE : View.GONE);
        mBtnConfirm.setText(needOldPwd ? "确定" : "获取验证码");
        btnClose.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        }));
    }

    /**
     * 向绑定手机发送验证码；第一次发送成功时打开验证码输入框，输入的验证码交给onCode
     */
    private void sendCode(final boolean isNeedToShowPhoneCodeVerifyDialog, final Callable<String> onCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("username", mUserBean.getUsername());
        // The code goes to the phone stored on mUserBean, which BindPhonePresenter sets after a
        // successful bind.
        params.put("phone", mUserBean.getPhone());
        // MODIFY_PWD_SEND_CODE is used for both the change path and the set path.
        params.put("type", CommonHttpService.MODIFY_PWD_SEND_CODE);
        CommonHttpService.getInstance().sendPhoneCode(mActivity, params, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean baseBean) {
                try {
                    if (baseBean == null) {
                        ToastUtils.show("发送验证码失败(-401)");
                        return;
                    }
                    BaseUtil.logDebugMsg(TAG, "密码验证码发送返回》" + baseBean.getOriginalResponse());
                    if ("0".equals(baseBean.getStatus())) {
                        if (isNeedToShowPhoneCodeVerifyDialog) {
                            // The first success opens the code screen and stores it in
                            // mPhoneCodeVerifyDialog before the countdown below starts on it.
                            showPhoneCodeVerifyDialog(onCode);
                        }
                        if (mPhoneCodeVerifyDialog != null) {
                            mPhoneCodeVerifyDialog.setCodeBtnCountDown(mActivity);
                        }
                        ToastUtils.show("验证码已发送至绑定手机");
                    } else {
                        CommonViewUtil.showFailMsg(baseBean);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("发送验证码出现异常(-402)");
                }
            }
        });
    }

    private void showPhoneCodeVerifyDialog(final Callable<String> onCode) {
        mPhoneCodeVerifyDialog = PhoneCodeVerifyDialog.open(mActivity, StringUtil.getAccountName(mUserBean.getPhone()), new Runnable() {
            @Override
            public void run() {
                // A resend passes false and the same onCode, so it only restarts the countdown,
                // and a code typed after it still reaches the original submit.
                sendCode(false, onCode);
            }
        }, onCode);
    }

    /**
     * @param isSetPwd 设置密码成功后帐号即有密码，个人中心下次显示“修改密码”
     */
    private Callable<BaseBean> resultCallable(final String successMsg, final boolean isSetPwd) {
        // Each submit gets a fresh callback with its own success text, so both forms share one
        // result path.
        return new Callable<BaseBean>() {
            @Override
            public void call(BaseBean baseBean) {
                try {
                    if (baseBean == null) {
                        ToastUtils.show("密码提交失败(-403)");
                        return;
                    }
                    if ("0".equals(baseBean.getStatus())) {
                        // 验证码界面还开着（走了验证码的流程）时关掉它
                        if (DialogStack.getInstance().contains(mPhoneCodeVerifyDialog)) {
                            // On the old-password path no code screen was pushed, and the check
                            // keeps this pop from removing some other dialog on top of the stack.
                            DialogStack.getInstance().pop(mActivity);
                        }
                        if (isSetPwd) {
                            mUserBean.setIsSetPwd(1);
                        }
                        // The form closes only on success; on a failure status it stays open with
                        // its input so the user can try again.
                        mDialog.dismiss();
                        ToastUtils.show(successMsg);
                    } else {
                        CommonViewUtil.showFailMsg(baseBean);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("密码提交失败(-404)");
                }
            }
        };
    }
}
