/*
 * Runs phone binding on two screens: a plain Dialog where the phone is typed, and a
 * PhoneCodeVerifyDialog pushed on DialogStack for the code. sendCode posts the username, the phone
 * and the BIND_ACCOUNT_SEND_CODE type. On status "0", the first send opens the code screen and
 * every success starts its resend countdown. A resend from the code screen calls sendCode with the
 * same phone and false, so it only restarts the countdown. A typed code goes to bindPhone, which
 * on success updates mUserBean, closes both screens and passes the phone to the callback.
 */
package com.pritatix.sdk.channel.pritatix.presenter;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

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
 * 绑定手机号：输入手机号 -> 发送验证码 -> 输入验证码 -> 绑定
 */
public class BindPhonePresenter {
    private static final String TAG = "BindPhonePresenter";
    private final Activity mActivity;
    private final UserBean mUserBean;
    private final String mPhone;
    /**
     * Raw Callable, called with the bound phone string only after a successful bind; it may be
     * null.
     */
    private final Callable mCallback;
    private Dialog mDialog;
    /**
     * Null until the first successful send; resends reuse it to restart the countdown.
     */
    private PhoneCodeVerifyDialog mPhoneCodeVerifyDialog;

    /**
     * @param phone    预填的手机号，可为空
     * @param callback 绑定成功后回调，参数为绑定的手机号
     */
    public BindPhonePresenter(Activity activity, UserBean userBean, String phone, Callable callback) {
        this.mActivity = activity;
        this.mUserBean = userBean;
        this.mPhone = phone;
        this.mCallback = callback;
    }

    public void show() {
        try {
            mDialog = new Dialog(mActivity);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(ResUtil.getResId(mActivity, "layout", "lt_bind_phone_dialog"));
            final EditText etPhone = mDialog.findViewById(ResUtil.getResId(mActivity, "id", "lt_et_phone"));
            Button btnSendCode = mDialog.findViewById(ResUtil.getResId(mActivity, "id", "lt_btn_send_code"));
            Button btnClose = mDialog.findViewById(ResUtil.getResId(mActivity, "id", "lt_btn_close"));
            // A null or blank phone leaves the field empty for the user to type.
            if (PreCheck.isNoneBlankOrNull(mPhone)) {
                etPhone.setText(mPhone);
            }
            btnSendCode.setOnClickListener(new ClickProxy(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phone = etPhone.getText().toString().trim();
                    if (PreCheck.isAnyBlankOrNull(phone)) {
                        ToastUtils.show("请输入手机号");
                        return;
                    }
                    ShushuLogHelper.getInstance().clickReport(mActivity, "绑定手机号-获取验证码");
                    // Passing true marks a send from the phone dialog, which opens the code screen
                    // on success.
                    sendCode(phone, true);
                }
            }));
            btnClose.setOnClickListener(new ClickProxy(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            }));
            mDialog.show();
            ShushuLogHelper.getInstance().viewReport(mActivity, "绑定手机号", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 第一次发送成功时打开验证码输入框，重发时只重新开始倒计时
     */
    private void sendCode(final String phone, final boolean isNeedToShowPhoneCodeVerifyDialog) {
        Map<String, Object> params = new HashMap<>();
        params.put("username", mUserBean.getUsername());
        params.put("phone", phone);
        params.put("type", CommonHttpService.BIND_ACCOUNT_SEND_CODE);
        CommonHttpService.getInstance().sendPhoneCode(mActivity, params, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean baseBean) {
                try {
                    if (baseBean == null) {
                        ToastUtils.show("发送验证码失败(-301)");
                        return;
                    }
                    BaseUtil.logDebugMsg(TAG, "绑定手机号发送短信返回》" + baseBean.getOriginalResponse());
                    if ("0".equals(baseBean.getStatus())) {
                        if (isNeedToShowPhoneCodeVerifyDialog) {
                            showPhoneCodeVerifyDialog(phone);
                        }
                        // After showPhoneCodeVerifyDialog the field holds the new screen, so the
                        // first countdown starts on it; on a resend it is the screen already open.
                        if (mPhoneCodeVerifyDialog != null) {
                            mPhoneCodeVerifyDialog.setCodeBtnCountDown(mActivity);
                        }
                        // The toast shows the phone in the same getAccountName form that the code
                        // screen shows.
                        ToastUtils.show("验证码已发送至" + StringUtil.getAccountName(phone));
                    } else {
                        // Any other status shows the server's failure through
                        // CommonViewUtil.showFailMsg and leaves both screens as they are.
                        CommonViewUtil.showFailMsg(baseBean);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("发送验证码出现异常(-302)");
                }
            }
        });
    }

    private void showPhoneCodeVerifyDialog(final String phone) {
        mPhoneCodeVerifyDialog = PhoneCodeVerifyDialog.open(mActivity, StringUtil.getAccountName(phone), new Runnable() {
            @Override
            public void run() {
                // The phone is the one captured at the first send, so editing the phone field
                // later does not change where resends go.
                sendCode(phone, false);
            }
        }, new Callable<String>() {
            @Override
            public void call(String code) {
                bindPhone(phone, code);
            }
        });
    }

    private void bindPhone(final String phone, String code) {
        // The current user's username, sid and token are sent along with the phone and the typed
        // code.
        CommonHttpService.getInstance().bindPhone(mActivity, mUserBean.getUsername(), mUserBean.getSid(), mUserBean.getToken(), phone, code, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean baseBean) {
                try {
                    if (baseBean == null) {
                        ToastUtils.show("绑定手机号失败(-303)");
                        return;
                    }
                    if ("0".equals(baseBean.getStatus())) {
                        // 更新当前登录用户的绑定状态
                        mUserBean.setBind("1");
                        // Later flows depend on these values: PasswordPresenter sends codes to
                        // getPhone and checks getBind when it is given this UserBean.
                        mUserBean.setPhone(phone);
                        // The code screen lives on DialogStack and the phone form is a plain
                        // Dialog, so each is closed in its own way.
                        DialogStack.getInstance().pop(mActivity);
                        mDialog.dismiss();
                        ToastUtils.show("手机号绑定成功");
                        if (mCallback != null) {
                            mCallback.call(phone);
                        }
                    } else {
                        CommonViewUtil.showFailMsg(baseBean);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("绑定手机号失败(-304)");
                }
            }
        });
    }
}
