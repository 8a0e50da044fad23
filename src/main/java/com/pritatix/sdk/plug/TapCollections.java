/*
 * Links TapTap sign-in to the platform login. init reads clientId from the "tapCollections" plug
 * config and initialises TapLoginHelper. start, or the static login, opens TapTap sign-in, and the
 * profile's ids and name, with the game and channel number, become the params for tapLogin.
 * tapLogin posts them as JSON and branches on the answer's status. Success hands a built BaseBean
 * and the UserBean to PritatixUserManager. STATUS_GO_LOGIN_PAGE passes the same params to
 * TapAccountBindPhonePresenter, 10003 goes to dealAccountBan, and any other status is toasted.
 * Failures end in a toast; nothing is returned to the start caller.
 */
package com.pritatix.sdk.plug;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.custom.toast.ToastUtils;
import com.google.gson.reflect.TypeToken;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.NewBaseBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.channel.pritatix.presenter.TapAccountBindPhonePresenter;
import com.pritatix.sdk.constant.ResId;
import com.pritatix.sdk.plug.base.ToolPlug;
import com.pritatix.sdk.util.AesUtil;
import com.pritatix.sdk.util.HttpUtilsNew;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ProgressUtil;
import com.pritatix.sdk.util.ResUtil;
import com.taptap.sdk.TapLoginHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * TapTap plug: TapTap sign-in, then the TapTap login at the platform. A TapTap account that is not
 * bound to a platform account yet goes to TapAccountBindPhonePresenter with the sign-in params.
 */
public class TapCollections extends ToolPlug {
    private static final String TAG = "TapCollections";

    @Override
    public void init(Context ctx) {
        super.init(ctx);
        Map<String, Object> plugConfig = SdkConfigManager.getInstance().getPlugConfig("tapCollections");
        // No plug config gives "". A config without a clientId entry gives the string "null",
        // because String.valueOf(null) is used.
        String clientId = plugConfig == null ? "" : String.valueOf(plugConfig.get("clientId"));
        TapLoginHelper.init(ctx, clientId);
    }

    @Override
    public void start(Context ctx, Callable<Object> callable, String data) {
        // The plug's one action is the TapTap login; its result goes to the game's login callback.
        Log.d(TAG, "start: " + data);
        // Sign-in needs an Activity. Any other Context does nothing.
        if (ctx instanceof Activity) {
            login((Activity) ctx);
        }
    }

    @Override
    public void close() {
        Log.d(TAG, "close");
    }

    /**
     * Static, so a flow can start TapTap sign-in without holding the plug object.
     */
    public static void login(final Activity activity) {
        TapLoginHelper.startTapLogin(activity, new TapLoginHelper.TapLoginResultCallback() {
            @Override
            public void onLoginSuccess(TapLoginHelper.Profile profile) {
                Log.d(TAG, "TapTap授权成功 unionId = " + profile.getUnionid());
                // These params are also what the binding flow receives if the account turns out to
                // be unbound.
                Map<String, Object> params = new HashMap<>();
                params.put("unionId", profile.getUnionid());
                params.put("openId", profile.getOpenid());
                params.put("name", profile.getName());
                params.put("game", SdkConfigManager.getInstance().getGame());
                params.put("channelNo", SdkConfigManager.getInstance().getChannelNo());
                tapLogin(activity, params);
            }

            @Override
            public void onLoginError(String error) {
                Log.e(TAG, "TapTap授权失败: " + error);
                ToastUtils.show("TapTap授权失败");
            }
        });
    }

    /**
     * The same request as TapAccountBindPhonePresenter's login after binding: a bound account logs
     * in, an unbound one (STATUS_GO_LOGIN_PAGE) opens the binding flow with these params.
     */
    private static void tapLogin(final Activity activity, final Map<String, Object> params) {
        // The tip is wrapped in try, so a failure showing it does not stop the request.
        try {
            ProgressUtil.showTip(activity, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A fixed path appended to the configured login URL.
        String postUrl = SdkConfigManager.getInstance().getLoginUrl() + "/sdk/v3-3/taptap_login.do";
        HttpUtilsNew.asyncPostJson(postUrl, params, new Callable<String>() {
            @Override
            public void call(String httpRes) {
                // Dismissed before any parsing, so the tip goes away on every outcome.
                try {
                    ProgressUtil.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    // Checked before parsing, so an answer containing this text is shown as is and
                    // never parsed.
                    if (httpRes.contains("您当前网络不佳，请稍后再试")) {
                        ToastUtils.show(httpRes);
                        return;
                    }
                    // The generic type comes from the TypeToken. This bean's status is an int,
                    // unlike BaseBean's String status.
                    NewBaseBean<String> resBean = (NewBaseBean<String>) JsonUtil.getInstance().fromJson(httpRes, new TypeToken<NewBaseBean<String>>() {
                    }.getType());
                    if (resBean == null) {
                        ToastUtils.show(ResUtil.getString(activity, ResId.string.lt_data_format_msg));
                        return;
                    }
                    int status = resBean.getStatus();
                    if (status == CommonHttpService.NEW_STATUS_SUCCESS) {
                        // data holds encrypted UserBean JSON. A decryption or parse exception
                        // reaches the catch below and shows the generic toast.
                        String decryptedData = AesUtil.decrypt(resBean.getData());
                        Log.d(TAG, "TapTap登录 解密后的data" + decryptedData);
                        UserBean userBean = JsonUtil.getInstance().fromJson(decryptedData, UserBean.class);
                        if (userBean == null) {
                            ToastUtils.show(ResUtil.getString(activity, ResId.string.lt_data_format_msg));
                            return;
                        }
                        // The user is wrapped in the BaseBean form handleLoginResult expects:
                        // status "0" with the user JSON as data. The user is tagged "TaptapLogin"
                        // for mode and report.
                        userBean.setStatus("1");
                        userBean.setLoginMode("TaptapLogin");
                        userBean.setLoginReportAction("TaptapLogin");
                        BaseBean baseBean = new BaseBean();
                        baseBean.setStatus("0");
                        baseBean.setData(JsonUtil.getInstance().toJson(userBean));
                        PritatixUserManager.getInstance().handleLoginResult(activity, baseBean, userBean);
                    } else if (status == CommonHttpService.STATUS_GO_LOGIN_PAGE) {
                        // TapTap account not bound yet
                        new TapAccountBindPhonePresenter(activity, params).show();
                    } else if (status == 10003) {
                        // A blank server message is replaced by the lt_10003 string resource
                        // before dealAccountBan is called.
                        String message = resBean.getMessage();
                        if (PreCheck.isAnyBlankOrNull(message)) {
                            message = ResUtil.getString(activity, "lt_10003");
                        }
                        PritatixUserManager.getInstance().dealAccountBan(activity, status, message, "TaptapLogin", "TaptapLogin");
                    } else {
                        // For example, message "x" with status 5 shows "x(5)".
                        ToastUtils.show(resBean.getMessage() + "(" + status + ")");
                    }
                } catch (Exception e) {
                    // This also catches a null httpRes, which fails at the contains check above.
                    e.printStackTrace();
                    ToastUtils.show("TapTap登录异常");
                }
            }
        });
    }
}
