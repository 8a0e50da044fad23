/*
 * Handles login by upstream SMS. initView binds the views and wires the "sent" button, then fills
 * the text through refreshContent and the negative button through setNegBtn. mMtCodeBean is the
 * state these methods share: it comes from the constructor and supplies the code that goLogin
 * submits. sendDownCode replaces it when the server answers with upstream details again, and
 * refreshContent then redraws the screen. A status 0 from sendDownCode instead pops this dialog
 * and hands over to PhoneCodeLoginPresenter, and each tap is reported through shushuClickReport.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.custom.toast.ToastUtils;
import com.google.gson.Gson;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.bean.MtCodeBean;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.channel.pritatix.presenter.PhoneCodeLoginPresenter;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ClickProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * Upstream SMS (status 70023): the user texts the given content to the given number, then taps
 * "I have sent it", which logs in with that code. The negative button asks for a code by SMS
 * instead.
 */
public class VerifySmsDialog extends CommonScaleDialog {
    private static final String TAG = "VerifySmsDialog";

    private final Activity mActivity;
    protected String mAccount;
    /**
     * May be null; then the screen keeps its layout text and the sent button only shows a
     * data-format toast.
     */
    protected MtCodeBean mMtCodeBean;
    private TextView mTvContent;
    private TextView mTvSendPhone;
    private Button mBtnNeg;

    public VerifySmsDialog(Activity activity, MtCodeBean mtCodeBean, String username) {
        super(activity);
        mActivity = activity;
        mMtCodeBean = mtCodeBean;
        mAccount = username;
        setOnCreateSubViewListener(new IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View view, int orientation) {
                initView(view);
            }
        });
        setSubContentView("lt_verify_sms_dialog", true, 1);
        setIDialogName(TAG);
        setLtTitle("短信验证");
        setBackType(1);
    }

    private void initView(View view) {
        mTvContent = view.findViewById(ResUtil.getId(mActivity, "lt_tv_sms_content"));
        mTvSendPhone = view.findViewById(ResUtil.getId(mActivity, "lt_tv_sms_send_phone"));
        mBtnNeg = view.findViewById(ResUtil.getId(mActivity, "lt_btn_sms_neg"));
        Button btnSent = view.findViewById(ResUtil.getId(mActivity, "lt_btn_sms_sent"));
        btnSent.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shushuClickReport(mActivity, "我已发送");
                if (mMtCodeBean == null) {
                    ToastUtils.show(ResUtil.getString(mActivity, "lt_data_format_msg"));
                    return;
                }
                // The code field wins when it has text; otherwise the content the user was asked
                // to send is used, so a bean with an empty code and content "ABC" logs in with
                // "ABC".
                String code = PreCheck.isAnyBlankOrNull(mMtCodeBean.getCode()) ? mMtCodeBean.getContent() : mMtCodeBean.getCode();
                goLogin(code);
            }
        }));
        // Runs after the views are bound, because refreshContent and setNegBtn return early while
        // their views are still null.
        refreshContent();
        setNegBtn();
    }

    /**
     * Shows the content to text and the number to text it to.
     */
    protected void refreshContent() {
        // Before initView this returns without effect; only mTvContent is checked, since
        // mTvSendPhone is bound in the same step.
        if (mTvContent == null || mMtCodeBean == null) {
            return;
        }
        mTvContent.setText(mMtCodeBean.getContent());
        mTvSendPhone.setText(mMtCodeBean.getSendPhone());
    }

    /**
     * The negative button: ask for a code by SMS instead.
     */
    protected void setNegBtn() {
        if (mBtnNeg == null) {
            return;
        }
        mBtnNeg.setText("收不到？改用短信验证码");
        mBtnNeg.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shushuClickReport(mActivity, "改用短信验证码");
                sendDownCode();
            }
        }));
    }

    /**
     * Logs in with the code the user has texted.
     */
    protected void goLogin(String code) {
        // The account and code go out with the SMS_TYPE_MO type, and the result is handled like
        // the other logins under the "SmsMoLogin" tag.
        CommonHttpService.getInstance().newPhoneCodeLogin(mActivity, mAccount, code, CommonHttpService.SMS_TYPE_MO, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean param) {
                PritatixUserManager.getInstance().handleLoginResponse(mActivity, param, "SmsMoLogin");
            }
        });
    }

    /**
     * Asks for a login code by SMS: 0 opens code entry, 70023 brings new upstream details.
     */
    protected void sendDownCode() {
        Map<String, Object> map = new HashMap<>();
        map.put("username", mAccount);
        map.put("type", "LOGIN_MT");
        CommonHttpService.getInstance().sendBindPhoneMtCode(mActivity, map, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean param) {
                try {
                    if (param == null) {
                        ToastUtils.show(ResUtil.getString(mActivity, "lt_data_format_msg"));
                        return;
                    }
                    // A null or non-numeric status makes parseInt throw; the catch below turns
                    // that into the -2010 toast.
                    int authCode = Integer.parseInt(param.getStatus());
                    if (authCode == 0) {
                        MtCodeBean mtCodeBean = new Gson().fromJson(param.getData(), MtCodeBean.class);
                        // Popping first removes this screen from DialogStack, so the code-entry
                        // flow replaces it; the phone passed there is the sendPhone from the new
                        // data.
                        DialogStack.getInstance().pop(mActivity);
                        new PhoneCodeLoginPresenter(mActivity, mAccount, mtCodeBean.getSendPhone(), 30000L).show();
                    } else if (authCode == CommonHttpService.STATUS_LOGIN_MT) {
                        // Replacing the bean also changes the code that the sent button submits
                        // next.
                        mMtCodeBean = new Gson().fromJson(param.getData(), MtCodeBean.class);
                        refreshContent();
                    } else {
                        ToastUtils.show(param.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("发送失败，请稍后重试(-2010)");
                }
            }
        });
    }

    /**
     * Every event name gets the "短信上行-" prefix, which groups these taps apart from other click
     * reports.
     */
    protected void shushuClickReport(Activity activity, String eventValue) {
        ShushuLogHelper.getInstance().clickReport(activity, "短信上行-" + eventValue);
    }
}
