/*
 * Links a Tap identity (the "unionId" entry of the caller's params) to an existing account through
 * phone verification, then logs in with the same params. show() pushes an account-input dialog,
 * whose callback calls sendCode; depending on the returned status, sendCode opens a code-entry
 * dialog or an uplink-SMS dialog. A confirmed code goes to tapBindLtAccount, and a successful bind
 * on either path pops two dialogs and calls loginNotify. loginNotify posts the params to the login
 * endpoint, decrypts the returned user and hands it to PritatixUserManager.handleLoginResult, or
 * reports a failure code through doTapLoginFailedAfterBind. mParams is shared by the bind and
 * login requests, and mPhoneCodeVerifyDialog links the first send to later resends.
 */
package com.pritatix.sdk.channel.pritatix.presenter;

import android.app.Activity;
import android.widget.Toast;

import com.custom.toast.ToastUtils;
import com.google.gson.reflect.TypeToken;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.NewBaseBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.bean.MtCodeBean;
import com.pritatix.sdk.channel.pritatix.dialog.PhoneCodeVerifyDialog;
import com.pritatix.sdk.channel.pritatix.dialog.TapBindInputAccountDialog;
import com.pritatix.sdk.channel.pritatix.dialog.VerifySmsForTapBindDialog;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.constant.ResId;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.AesUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.HttpUtilsNew;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ProgressUtil;
import com.pritatix.sdk.util.ResUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one bind attempt for one activity; each step runs from a dialog or HTTP callback, so the
 * order of calls follows the user's progress through the dialogs.
 */
public class TapAccountBindPhonePresenter {
    private static final String TAG = "TapAccountBindPhonePresenter";
    private final Activity mActivity;
    /**
     * Caller-supplied map used twice: its "unionId" entry goes into the bind requests, and the
     * whole map is the JSON body of the login request.
     */
    private final Map<String, Object> mParams;
    private final TapBindInputAccountDialog mTapBindAccountDialog;
    /**
     * Null until the first successful send opens the code dialog; sendCode then reuses it on every
     * resend to restart the button countdown.
     */
    private PhoneCodeVerifyDialog mPhoneCodeVerifyDialog;

    public TapAccountBindPhonePresenter(Activity activity, Map<String, Object> params) {
        this.mActivity = activity;
        this.mParams = params;
        BaseUtil.logDebugMsg(TAG, "tap绑定手机号传入参数》" + params.toString());
        // Built eagerly so show() only has to push it; the callback result is the account typed by
        // the user, and passing true makes the first successful send open the code dialog.
        mTapBindAccountDialog = new TapBindInputAccountDialog(activity, new Callable() {
            @Override
            public void call(Object result) {
                String ltAccount = (String) result;
                sendCode(ltAccount, true);
            }
        });
    }

    private void showPhoneCodeVerifyDialog(String ltAccount, String sendPhone) {
        // The callback receives one of two command strings, "send" or "back"; any other value is
        // taken as the verification code the user entered.
        mPhoneCodeVerifyDialog = new PhoneCodeVerifyDialog(mActivity, "短信验证", sendPhone, "", false, 30L, "", new Callable<String>() {
            @Override
            public void call(String sendOrBindOrEventArgs) {
                try {
                    if ("send".equals(sendOrBindOrEventArgs)) {
                        BaseUtil.logDebugMsg(TAG, "再次发送获取验证码的账号》" + ltAccount);
                        // Passes false so no second dialog is pushed; sendCode restarts the
                        // countdown on the dialog already held in mPhoneCodeVerifyDialog.
                        sendCode(ltAccount, false);
                    } else if ("back".equals(sendOrBindOrEventArgs)) {
                        // Pops only the code dialog, which uncovers the account-input dialog
                        // pushed by show().
                        DialogStack.getInstance().pop(mActivity);
                    } else {
                        // The entered code goes to tapBindLtAccount as its ltPwd argument.
                        tapBindLtAccount(ltAccount, sendOrBindOrEventArgs, mParams);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Stored in the field before the push, so sendCode can start this dialog's countdown right
        // after this method returns.
        DialogStack.getInstance().push(mPhoneCodeVerifyDialog, mActivity);
    }

    /**
     * Used when the send request returns the uplink status: the dialog gets the server's
     * MtCodeBean and reports the bind result through its own callback. String.valueOf turns a
     * missing "unionId" key into the text "null".
     */
    private void showVerifySmsDialog(MtCodeBean mtCodeBean, String mtAccount, Map<String, Object> params) {
        String unionId = String.valueOf(params.get("unionId"));
        VerifySmsForTapBindDialog verifySmsForTapBindDialog = new VerifySmsForTapBindDialog(mActivity, mtCodeBean, mtAccount, unionId, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean baseBean) {
                try {
                    if (baseBean == null) {
                        ToastUtils.show("绑定星河账号失败(-201)");
                    } else {
                        String status = baseBean.getStatus();
                        if ("0".equals(status)) {
                            // Two pops remove this dialog and the account-input dialog beneath it
                            // before the login request starts.
                            DialogStack.getInstance().pop(mActivity);
                            DialogStack.getInstance().pop(mActivity);
                            loginNotify(params);
                        } else if ("10003".equals(status)) {
                            String message = baseBean.getMessage();
                            if (PreCheck.isAnyBlankOrNull(message)) {
                                message = ResUtil.getString(mActivity, "lt_10003");
                            }
                            PritatixUserManager.getInstance().dealAccountBan(mActivity, Integer.parseInt(status), message, "TaptapLogin", "TaptapLogin");
                        } else {
                            // Appends the status in parentheses, so status "20001" with message
                            // "m" shows "m(20001)"; a blank status adds nothing.
                            String temp = PreCheck.isAnyBlankOrNull(status) ? "" : "(" + status + ")";
                            ToastUtils.show(baseBean.getMessage() + temp);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The -20x codes come from this dialog's callback and the -10x codes from the
                    // other paths, so a toast shows which step failed.
                    ToastUtils.show("绑定星河账号失败(-202)");
                }
            }
        });
        DialogStack.getInstance().push(verifySmsForTapBindDialog, mActivity);
        // Reported after the push, once the dialog is on the stack.
        ShushuLogHelper.getInstance().viewReport(mActivity, "TapTap绑定手机号，短信上行", "");
    }

    /**
     * Binds by sending the unionId, the account and the entered code (as ltPwd) with the
     * "TAPTAP_BIND" type; result handling mirrors showVerifySmsDialog, with different failure
     * codes.
     */
    private void tapBindLtAccount(String ltAccount, String ltPwd, Map<String, Object> params) {
        String unionId = String.valueOf(params.get("unionId"));
        CommonHttpService.getInstance().tapBindLtAccount(mActivity, unionId, ltAccount, ltPwd, "TAPTAP_BIND", new Callable<BaseBean>() {
            @Override
            public void call(BaseBean baseBean) {
                try {
                    if (baseBean == null) {
                        ToastUtils.show("绑定星河账号失败(-102)");
                    } else {
                        String status = baseBean.getStatus();
                        if ("0".equals(status)) {
                            BaseUtil.logDebugMsg(TAG, "绑定星河账号成功返回》" + baseBean.getData());
                            // Pops the code dialog, then the account-input dialog, so neither
                            // stays open during login.
                            DialogStack.getInstance().pop(mActivity);
                            DialogStack.getInstance().pop(mActivity);
                            loginNotify(params);
                        } else if ("10003".equals(status)) {
                            String message = baseBean.getMessage();
                            if (PreCheck.isAnyBlankOrNull(message)) {
                                message = ResUtil.getString(mActivity, "lt_10003");
                            }
                            // Reads the status again from the bean; it equals "10003" here, so the
                            // parse yields 10003.
                            PritatixUserManager.getInstance().dealAccountBan(mActivity, Integer.parseInt(baseBean.getStatus()), message, "TaptapLogin", "TaptapLogin");
                        } else {
                            String temp = PreCheck.isAnyBlankOrNull(status) ? "" : "(" + status + ")";
                            ToastUtils.show(baseBean.getMessage() + temp);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("绑定星河账号失败(-103)");
                }
            }
        });
    }

    /**
     * Requests an SMS code for the account. A "0" status with a non-blank sendPhone opens or
     * refreshes the code dialog, the uplink status opens showVerifySmsDialog, and any other status
     * is shown as a toast.
     */
    private void sendCode(String account, boolean isNeedToShowPhoneCodeVerifyDialog) {
        Map<String, Object> params = new HashMap<>();
        params.put("username", account);
        // Same type value the bind request sends, so the code and the bind belong to the same
        // operation.
        params.put("type", "TAPTAP_BIND");
        CommonHttpService.getInstance().sendTapBindPhoneCode(mActivity, params, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean baseBean) {
                try {
                    if (baseBean == null) {
                        ToastUtils.show("绑定星河账号失败(-203)");
                    } else {
                        BaseUtil.logDebugMsg(TAG, "tap绑定手机号发送短信返回原始数据》" + baseBean.getOriginalResponse());
                        String status = baseBean.getStatus();
                        if ("0".equals(status)) {
                            BaseUtil.logDebugMsg(TAG, "tap绑定手机号发送短信返回数据data》" + baseBean.getData());
                            MtCodeBean mtCodeBean = JsonUtil.getInstance().fromJson(baseBean.getData(), MtCodeBean.class);
                            // A missing bean or blank sendPhone means the account has no phone to
                            // send to, so no dialog is opened.
                            if (mtCodeBean == null || PreCheck.isAnyBlankOrNull(mtCodeBean.getSendPhone())) {
                                ToastUtils.show("当前账号未绑定手机号！请更换其它账号进行绑定");
                            } else {
                                if (isNeedToShowPhoneCodeVerifyDialog) {
                                    showPhoneCodeVerifyDialog(account, mtCodeBean.getSendPhone());
                                }
                                // Runs for both first sends and resends: after
                                // showPhoneCodeVerifyDialog the field is set, so the countdown
                                // starts on the dialog just pushed.
                                if (mPhoneCodeVerifyDialog != null) {
                                    mPhoneCodeVerifyDialog.setCodeBtnCountDown(mActivity);
                                }
                                ToastUtils.show("验证码已发送至" + mtCodeBean.getSendPhone());
                            }
                        } else if (String.valueOf(CommonHttpService.STATUS_LOGIN_MT).equals(status)) {//触发上行
                            BaseUtil.logDebugMsg(TAG, "tap绑定触发上行短信验证返回数据data》" + baseBean.getData());
                            // The uplink dialog needs the server's data, so a blank payload stops
                            // the flow here with -104.
                            if (PreCheck.isAnyBlankOrNull(baseBean.getData())) {
                                ToastUtils.show("绑定星河账号失败(-104)");
                                return;
                            }
                            MtCodeBean mtCodeBean = JsonUtil.getInstance().fromJson(baseBean.getData(), MtCodeBean.class);
                            if (mtCodeBean == null) {
                                ToastUtils.show(ResUtil.getString(mActivity, ResId.string.lt_data_format_msg));
                                return;
                            }
                            // Passes mParams rather than the local request map, because the dialog
                            // needs the caller's unionId, not the send parameters.
                            showVerifySmsDialog(mtCodeBean, account, mParams);
                        } else {
                            String temp = PreCheck.isAnyBlankOrNull(status) ? "" : "(" + status + ")";
                            ToastUtils.show(baseBean.getMessage() + temp);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("发送验证码出现异常(-105)");
                }
            }
        });
    }

    /**
     * 绑定账号后Tap登录
     *
     * @param params
     */
    private void loginNotify(Map<String, Object> params) {
        // Without params there is nothing to post, so the failure path runs at once with -101.
        if (params == null) {
            doTapLoginFailedAfterBind("-101", "", "");
            return;
        }
        try {
            // Nested try so a progress-dialog failure does not stop the login request.
            try {
                ProgressUtil.showTip(mActivity, "");
            } catch (Exception e) {
                e.printStackTrace();
            }

            String postUrl = SdkConfigManager.getInstance().getLoginUrl() + "/sdk/v3-3/taptap_login.do";
            // Sends the caller's map as JSON; the callback runs with the raw response text.
            HttpUtilsNew.asyncPostJson(postUrl, params, new Callable<String>() {
                @Override
                public void call(String httpRes) {
                    NewBaseBean<String> resBean;
                    try {
                        // Dismissed first so the progress tip closes on every outcome below,
                        // including early returns.
                        ProgressUtil.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        // The HTTP helper's network-failure text is checked before parsing, since
                        // it is not the expected JSON.
                        if (httpRes.contains("您当前网络不佳，请稍后再试")) {
                            doTapLoginFailedAfterBind("-102", "", "");
                            return;
                        }
                        // TypeToken keeps the generic String data type so Gson can build
                        // NewBaseBean<String>.
                        resBean = JsonUtil.getInstance().fromJson(httpRes, new TypeToken<NewBaseBean<String>>() {
                        }.getType());

                        if (resBean == null) {
                            doTapLoginFailedAfterBind("-103", "", "");
                            return;
                        }

                        // Forwards the server's own status, message and data; the failure handler
                        // decrypts the data when present.
                        if (resBean.getStatus() != 0) {
                            String msg = resBean.getMessage() == null ? "" : String.valueOf(resBean.getMessage());
                            String data = resBean.getData() == null ? "" : String.valueOf(resBean.getData());
                            doTapLoginFailedAfterBind(String.valueOf(resBean.getStatus()), msg, data);
                            return;
                        }

                        if (PreCheck.isAnyBlankOrNull(resBean.getData())) {
                            doTapLoginFailedAfterBind("-104", "", "");
                            return;
                        }

                        // The data field holds an AES-encrypted JSON user object, decrypted before
                        // it is parsed into UserBean.
                        String decryptedData = AesUtil.decrypt(resBean.getData());

                        BaseUtil.logDebugMsg(TAG, "TapTap登录 解密后的data" + decryptedData);

                        UserBean userBean = JsonUtil.getInstance().fromJson(decryptedData, UserBean.class);

                        if (userBean == null) {
                            doTapLoginFailedAfterBind("-105", "", "");
                            return;
                        }

                        // Marks the user with status "1" and the Tap login mode and report action
                        // before the login result is handled.
                        userBean.setStatus("1");
                        userBean.setLoginMode("TaptapLogin");
                        userBean.setLoginReportAction("TaptapLogin");

                        // handleLoginResult takes both a status bean and the user, so the user
                        // JSON is wrapped in a bean with status "0".
                        BaseBean baseBean = new BaseBean();
                        baseBean.setStatus("0");
                        baseBean.setData(JsonUtil.getInstance().toJson(userBean));
                        PritatixUserManager.getInstance().handleLoginResult(mActivity, baseBean, userBean);

                    } catch (Exception e) {
                        // Decryption and parsing errors inside the callback end here with -106.
                        doTapLoginFailedAfterBind("-106", "", "");
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            // Errors raised while building or dispatching the request end here with -107.
            doTapLoginFailedAfterBind("-107", "", "");
            e.printStackTrace();
        }
    }

    /**
     * Tap登录 绑定账号后登录失败回调
     *
     * @param status
     * @param message
     * @param data
     */
    private void doTapLoginFailedAfterBind(String status, String message, String data) {
        try {
            // Blank messages get a default text so the handler always receives a message.
            if (PreCheck.isAnyBlankOrNull(message)) {
                message = "Tap绑定后自动登录失败";
            }
            if (PreCheck.isAnyBlankOrNull(data)) {
                data = "";
            }

            BaseBean baseBean = new BaseBean();
            baseBean.setStatus(status);
            baseBean.setMessage(message);
            // Only non-blank data is decrypted; blank data stays "" and skips AesUtil.
            if (!PreCheck.isAnyBlankOrNull(data)) {
                data = AesUtil.decrypt(data);
                BaseUtil.logDebugMsg(TAG, "解密后的data：" + data);
            }
            baseBean.setData(data);
            // An empty user carrying only the Tap login mode and report action lets the handler
            // know which login failed.
            UserBean userBean = new UserBean();
            userBean.setLoginMode("TaptapLogin");
            userBean.setLoginReportAction("TaptapLogin");
            PritatixUserManager.getInstance().handleLoginResult(mActivity, baseBean, userBean);
            BaseUtil.logErrorMsg(TAG, "Tap绑定后自动登录失败" + status);
        } catch (Exception e) {
            e.printStackTrace();
            // If decryption or the handoff throws, the user sees only this toast and
            // handleLoginResult may not run.
            Toast.makeText(mActivity, "Tap绑定后自动登录异常", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Entry point: pushes the account-input dialog, then records a page view and a first-login log
     * entry.
     */
    public void show() {
        DialogStack.getInstance().push(mTapBindAccountDialog, mActivity);
        ShushuLogHelper.getInstance().viewReport(mActivity, "TapTap绑定手机号页面", "");
        //第一次登录日志
        SdkConfigManager.getInstance().firstLoginLog(mActivity, "19");
    }
}
