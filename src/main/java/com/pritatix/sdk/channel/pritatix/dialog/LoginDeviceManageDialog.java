/*
 * Lists the user's login devices and lets the user revoke another device's login. show opens the
 * dialog and requests the list. Each row that is not the current device gets a remove button. For
 * a user with a bound phone, that button requests a code, opens PhoneCodeVerifyDialog after the
 * first successful send, and submits the entered code with the device id. A successful revoke
 * closes the verify dialog and reloads the list. Users without a bound phone are sent to
 * BindPhonePresenter with this screen's callback. The numbered error toasts mark the step that
 * failed: -501/-502 loading the list, -503/-504 sending the code, -505/-506 revoking.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.channel.pritatix.view.CommonViewUtil;
import com.pritatix.sdk.channel.pritatix.presenter.BindPhonePresenter;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.StringUtil;
import com.pritatix.sdk.view.ClickProxy;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 登录设备管理：列出登录过的设备，验证绑定手机后解除其它设备的登录授权
 */
public class LoginDeviceManageDialog {
    private static final String TAG = "LoginDeviceManageDialog";
    private final Activity mActivity;
    private final UserBean mUserBean;
    /**
     * Used only when phone binding is opened from this screen.
     */
    private final Callable mCallback;
    private Dialog mDialog;
    /**
     * Emptied and refilled on every load of the list.
     */
    private LinearLayout mDeviceListLayout;
    /**
     * Set when the verify dialog is opened; a resend restarts the countdown on this same dialog.
     */
    private PhoneCodeVerifyDialog mPhoneCodeVerifyDialog;

    /**
     * @param callback 在本界面中绑定了手机号后回调
     */
    public LoginDeviceManageDialog(Activity activity, UserBean userBean, Callable callback) {
        this.mActivity = activity;
        this.mUserBean = userBean;
        this.mCallback = callback;
    }

    public void show() {
        try {
            mDialog = new Dialog(mActivity);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(ResUtil.getResId(mActivity, "layout", "lt_login_device_manage_dialog"));
            mDeviceListLayout = mDialog.findViewById(ResUtil.getResId(mActivity, "id", "lt_ll_device_list"));
            Button btnClose = mDialog.findViewById(ResUtil.getResId(mActivity, "id", "lt_btn_close"));
            btnClose.setOnClickListener(new ClickProxy(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            }));
            mDialog.show();
            // The list is requested only after the dialog is showing; its rows are added when the
            // answer arrives.
            loadDeviceList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadDeviceList() {
        // A null answer gives -501. Status "0" renders the list, and any other status shows the
        // server's failure. A parse error while rendering is caught and gives -502.
        CommonHttpService.getInstance().getLoginDeviceList(mActivity, mUserBean, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean baseBean) {
                try {
                    if (baseBean == null) {
                        ToastUtils.show("获取登录设备失败(-501)");
                        return;
                    }
                    BaseUtil.logDebugMsg(TAG, "登录设备列表》" + baseBean.getData());
                    if ("0".equals(baseBean.getStatus())) {
                        showDeviceList(baseBean.getData());
                    } else {
                        CommonViewUtil.showFailMsg(baseBean);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("获取登录设备失败(-502)");
                }
            }
        });
    }

    /**
     * data: 设备数组，每个设备 {deviceId, deviceName, lastLoginTime, current(是否本机)}
     */
    private void showDeviceList(String data) throws Exception {
        // Clears the old rows so that the reload after a revoke replaces the list instead of
        // appending to it.
        mDeviceListLayout.removeAllViews();
        JSONArray list = new JSONArray(data);
        for (int i = 0; i < list.length(); i++) {
            JSONObject device = list.getJSONObject(i);
            // optString gives "" and optBoolean gives false when a key is missing, so a row
            // without "current" counts as another device and gets a remove button.
            final String deviceId = device.optString("deviceId");
            boolean isMine = device.optBoolean("current");
            View item = LayoutInflater.from(mActivity).inflate(ResUtil.getResId(mActivity, "layout", "lt_login_device_item"), mDeviceListLayout, false);
            TextView tvName = item.findViewById(ResUtil.getResId(mActivity, "id", "lt_tv_device_name"));
            TextView tvTime = item.findViewById(ResUtil.getResId(mActivity, "id", "lt_tv_device_time"));
            Button btnRemove = item.findViewById(ResUtil.getResId(mActivity, "id", "lt_btn_device_remove"));
            // For example, deviceName "Phone A" with current true shows "Phone A（本机）" and hides
            // the remove button.
            tvName.setText(device.optString("deviceName") + (isMine ? "（本机）" : ""));
            tvTime.setText("最近登录：" + device.optString("lastLoginTime"));
            if (isMine) {
                btnRemove.setVisibility(View.GONE);
            } else {
                btnRemove.setOnClickListener(new ClickProxy(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShushuLogHelper.getInstance().clickReport(mActivity, "DeviceManagement_remove_btn");
                        removeDevice(deviceId);
                    }
                }));
            }
            mDeviceListLayout.addView(item);
        }
    }

    private void removeDevice(final String deviceId) {
        // 解除授权需要绑定手机的验证码，未绑定时先去绑定
        if (!"1".equals(mUserBean.getBind())) {
            ToastUtils.show("请先绑定手机号");
            new BindPhonePresenter(mActivity, mUserBean, "", mCallback).show();
            return;
        }
        // true asks the first successful send to open the verify dialog.
        sendCode(deviceId, true);
    }

    private void sendCode(final String deviceId, final boolean isNeedToShowPhoneCodeVerifyDialog) {
        CommonHttpService.getInstance().sendDeviceManageCode(mActivity, mUserBean, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean baseBean) {
                try {
                    if (baseBean == null) {
                        ToastUtils.show("发送验证码失败(-503)");
                        return;
                    }
                    if ("0".equals(baseBean.getStatus())) {
                        // The dialog opens before the countdown starts so that the countdown lands
                        // on it. A resend passes false, so the countdown restarts on the dialog
                        // already open. A failed send opens nothing.
                        if (isNeedToShowPhoneCodeVerifyDialog) {
                            showPhoneCodeVerifyDialog(deviceId);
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
                    ToastUtils.show("发送验证码出现异常(-504)");
                }
            }
        });
    }

    private void showPhoneCodeVerifyDialog(final String deviceId) {
        // The Runnable resends the code without opening a new dialog; the Callable receives the
        // code the user entered.
        mPhoneCodeVerifyDialog = PhoneCodeVerifyDialog.open(mActivity, StringUtil.getAccountName(mUserBean.getPhone()), new Runnable() {
            @Override
            public void run() {
                sendCode(deviceId, false);
            }
        }, new Callable<String>() {
            @Override
            public void call(String code) {
                cancelLoginAuth(deviceId, code);
            }
        });
    }

    private void cancelLoginAuth(String deviceId, String code) {
        // On status "0", it pops the top of the DialogStack, shows a toast and reloads the list
        // from the server. On any other status, the server message is shown and the dialogs stay
        // open, so the user can enter the code again.
        CommonHttpService.getInstance().cancelLoginAuth(mActivity, mUserBean, deviceId, code, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean baseBean) {
                try {
                    if (baseBean == null) {
                        ToastUtils.show("解除登录授权失败(-505)");
                        return;
                    }
                    if ("0".equals(baseBean.getStatus())) {
                        DialogStack.getInstance().pop(mActivity);
                        ToastUtils.show("已解除该设备的登录授权");
                        loadDeviceList();
                    } else {
                        CommonViewUtil.showFailMsg(baseBean);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("解除登录授权失败(-506)");
                }
            }
        });
    }
}
