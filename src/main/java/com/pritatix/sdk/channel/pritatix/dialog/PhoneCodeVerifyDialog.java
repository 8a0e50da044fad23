package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ClickProxy;

/**
 * Code entry: the user types the SMS code sent to the phone. The callback gets "send" for a
 * resend, "back" for the back button, or the typed code. The resend button waits out a countdown
 * after each send.
 */
public class PhoneCodeVerifyDialog extends CommonScaleDialog {
    private static final String TAG = "PhoneCodeVerifyDialog";

    private final Activity mActivity;
    private final String mPhone;
    private final long mCountDownSeconds;
    private final Callable<String> mCallable;
    private Button mBtnSendCode;
    private CountDownTimer mCountDownTimer;

    /**
     * @param title            the screen title
     * @param phone            the (masked) phone the code went to, shown under the title
     * @param tip              kept for the callers (all pass "")
     * @param isStartCountDown kept for the callers (all pass false): the caller starts the
     *                         countdown with setCodeBtnCountDown once the code is sent
     * @param countDownSeconds the wait before a resend
     * @param account          kept for the callers
     */
    public PhoneCodeVerifyDialog(Activity activity, String title, String phone, String tip, boolean isStartCountDown,
                                 long countDownSeconds, String account, Callable<String> callable) {
        super(activity);
        mActivity = activity;
        mPhone = phone;
        mCountDownSeconds = countDownSeconds;
        mCallable = callable;
        setOnCreateSubViewListener(new IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View view, int orientation) {
                initView(view);
            }
        });
        setSubContentView("lt_phone_code_verify_dialog", true, 1);
        setIDialogName(TAG);
        setLtTitle(title);
        setBackType(1);
    }

    /**
     * Opens the code screen of an account flow over the current screen: "send" runs onResend,
     * "back" closes the screen, a typed code goes to onCode. The caller starts the countdown once
     * the code is sent.
     *
     * @param phone the (masked) phone the code went to
     */
    public static PhoneCodeVerifyDialog open(final Activity activity, String phone, final Runnable onResend, final Callable<String> onCode) {
        PhoneCodeVerifyDialog dialog = new PhoneCodeVerifyDialog(activity, "短信验证", phone, "", false, 30L, "", new Callable<String>() {
            @Override
            public void call(String sendOrBackOrCode) {
                try {
                    if ("send".equals(sendOrBackOrCode)) {
                        onResend.run();
                    } else if ("back".equals(sendOrBackOrCode)) {
                        DialogStack.getInstance().pop(activity);
                    } else {
                        onCode.call(sendOrBackOrCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        DialogStack.getInstance().push(dialog, activity);
        return dialog;
    }

    private void initView(View view) {
        TextView tvTip = view.findViewById(ResUtil.getId(mActivity, "lt_tv_code_tip"));
        final EditText etCode = view.findViewById(ResUtil.getId(mActivity, "lt_et_code"));
        mBtnSendCode = view.findViewById(ResUtil.getId(mActivity, "lt_btn_send_code"));
        Button btnSubmit = view.findViewById(ResUtil.getId(mActivity, "lt_btn_code_submit"));
        tvTip.setText("验证码已发送至" + mPhone);
        mBtnSendCode.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallable.call("send");
            }
        }));
        btnSubmit.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = etCode.getText().toString().trim();
                if (PreCheck.isAnyBlankOrNull(code)) {
                    ToastUtils.show("请输入验证码");
                    return;
                }
                mCallable.call(code);
            }
        }));
    }

    @Override
    protected void onBackClick() {
        mCallable.call("back");
    }

    /**
     * Starts the resend countdown: the button is off until it ends.
     */
    public void setCodeBtnCountDown(Activity activity) {
        if (mBtnSendCode == null) {
            return;
        }
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        mBtnSendCode.setEnabled(false);
        mBtnSendCode.setText("重新发送(" + mCountDownSeconds + "s)");
        mCountDownTimer = new CountDownTimer(mCountDownSeconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mBtnSendCode.setText("重新发送(" + ((millisUntilFinished + 999) / 1000) + "s)");
            }

            @Override
            public void onFinish() {
                mBtnSendCode.setEnabled(true);
                mBtnSendCode.setText("重新发送");
            }
        };
        mCountDownTimer.start();
    }

    @Override
    public void dismiss() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        super.dismiss();
    }
}
