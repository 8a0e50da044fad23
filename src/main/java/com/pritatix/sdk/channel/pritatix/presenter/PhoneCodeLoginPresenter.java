/*
 * Runs the SMS code login screen. show() builds a PhoneCodeVerifyDialog, pushes it on DialogStack
 * and starts the resend countdown right away. The dialog's single callback carries "send", "back"
 * or the typed code. These go to resendCode, to a DialogStack pop, or to login. login posts the
 * code and passes every answer to PritatixUserManager. resendCode asks for a new code and restarts
 * the countdown only when the answer's status is "0". mPhoneCodeVerifyDialog is assigned in
 * show(), so the resend path needs show() to have run first.
 */
package com.pritatix.sdk.channel.pritatix.presenter;

import android.app.Activity;
import android.util.Log;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.dialog.PhoneCodeVerifyDialog;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.ResUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * SMS code login: the code has been sent to the account's phone; the code screen logs in with the
 * typed code, resends on request and goes back on "back".
 */
public class PhoneCodeLoginPresenter {
    private static final String TAG = "PhoneCodeLoginPresenter";

    private final Activity mActivity;
    private final String mAccount;
    private final String mSendPhone;
    /**
     * Milliseconds. show() passes whole seconds to the dialog by integer division: 60000 gives 60,
     * and 1500 gives 1.
     */
    private final long mCountDownMillis;
    /**
     * Assigned in show(). resendCode's callback reads it to restart the countdown.
     */
    private PhoneCodeVerifyDialog mPhoneCodeVerifyDialog;

    public PhoneCodeLoginPresenter(Activity activity, String account, String sendPhone, long countDownMillis) {
        mActivity = activity;
        mAccount = account;
        mSendPhone = sendPhone;
        mCountDownMillis = countDownMillis;
    }

    public void show() {
        mPhoneCodeVerifyDialog = new PhoneCodeVerifyDialog(mActivity, "短信验证", mSendPhone, "", false, mCountDownMillis / 1000, mAccount, new Callable<String>() {
            @Override
            public void call(String sendOrBackOrCode) {
                // The string is a command or a code. "send" and "back" are matched first, and any
                // other value is posted as the code.
                if ("send".equals(sendOrBackOrCode)) {
                    resendCode();
                } else if ("back".equals(sendOrBackOrCode)) {
                    DialogStack.getInstance().pop(mActivity);
                } else {
                    login(sendOrBackOrCode);
                }
            }
        });
        // push hides the screen that was on top and shows this one. "back" pops it, which shows
        // the screen beneath again.
        DialogStack.getInstance().push(mPhoneCodeVerifyDialog, mActivity);
        // The code was sent just before this screen opened.
        mPhoneCodeVerifyDialog.setCodeBtnCountDown(mActivity);
        ToastUtils.show("验证码已发送至" + mSendPhone);
    }

    private void login(String code) {
        Log.d(TAG, "login " + mAccount);
        // Every answer goes to handleLoginResponse tagged "SmsMtLogin", including a failed one,
        // because no status is checked here.
        CommonHttpService.getInstance().newPhoneCodeLogin(mActivity, mAccount, code, CommonHttpService.SMS_TYPE_MT, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean param) {
                PritatixUserManager.getInstance().handleLoginResponse(mActivity, param, "SmsMtLogin");
            }
        });
    }

    private void resendCode() {
        Map<String, Object> map = new HashMap<>();
        map.put("username", mAccount);
        // Only the username and the type are sent. mSendPhone is used just for the toast text.
        map.put("type", "LOGIN_MT");
        CommonHttpService.getInstance().sendBindPhoneMtCode(mActivity, map, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean param) {
                // A null answer shows the data-format message. Status "0" restarts the countdown
                // and repeats the sent toast. Any other status shows the server message and leaves
                // the countdown as it is.
                if (param == null) {
                    ToastUtils.show(ResUtil.getString(mActivity, "lt_data_format_msg"));
                    return;
                }
                if ("0".equals(param.getStatus())) {
                    mPhoneCodeVerifyDialog.setCodeBtnCountDown(mActivity);
                    ToastUtils.show("验证码已发送至" + mSendPhone);
                } else {
                    ToastUtils.show(param.getMessage());
                }
            }
        });
    }
}
