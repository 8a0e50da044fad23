/*
 * Singleton facade the game calls for all SDK work: initSDK stores the activity and game callback,
 * loads config, plugins and device IPs, and reports success on the main thread. Later calls open
 * login, account, quit and web dialogs, start QQ or WeChat login and sharing, post role reports
 * and payments, and forward lifecycle events to PlugManager. The stored mActivity and mCallback
 * are shared state: many methods fall back to them when passed null, and activity() falls back
 * further to ToolUtil.currentActivity. Server addresses come from SdkConfigManager.getUrlApi, and
 * login state from PritatixUserManager.getLoginUser, which the report, pay and account methods
 * read before acting.
 */
package com.pritatix.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.WechatUtil;
import com.custom.toast.ToastUtils;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.business.helper.DeviceIpHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.callback.IPritaTixCallback;
import com.pritatix.sdk.callback.IPritaTixInitCallback;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.dialog.AccountCenterDialog;
import com.pritatix.sdk.channel.pritatix.dialog.LoginIndexDialog;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.http.BaseHttpRequest;
import com.pritatix.sdk.plug.PlugManager;
import com.pritatix.sdk.plug.base.ToolPlug;
import com.pritatix.sdk.util.AdConfigUtil;
import com.pritatix.sdk.util.ApkUtil;
import com.pritatix.sdk.util.HttpUtilsNew;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.NetUtil;
import com.pritatix.sdk.util.PhoneUtil;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.PermissionTipDialog;
import com.pritatix.sdk.view.PrivacyPolicyDialog;
import com.privirix.sdk.Toolkit.ToolUtil;
import com.privirix.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 渠道SDK入口: 初始化, 登录, 个人中心, 角色上报, 支付, 插件, 生命周期
 */
public class PritatixSDK {
    private static final String TAG = "PritatixSDK";

    /**
     * Created lazily by getInstance; its activity and callback fields stay null until initSDK sets
     * them.
     */
    private static PritatixSDK sInstance;

    private Activity mActivity;
    private IPritaTixCallback mCallback;

    private PritatixSDK() {
    }

    /**
     * synchronized so two threads calling this at the same time cannot create two instances.
     */
    public static synchronized PritatixSDK getInstance() {
        if (sInstance == null) {
            sInstance = new PritatixSDK();
        }
        return sInstance;
    }

    /**
     * 初始化: 配置, 插件, 设备IP; 结果在UI线程通过 initCallback.initComplete 返回
     */
    public static void initSDK(Activity activity, IPritaTixCallback callback, final IPritaTixInitCallback initCallback) {
        Log.d(TAG, "initSDK");
        PritatixSDK sdk = getInstance();
        sdk.mActivity = activity;
        sdk.mCallback = callback;
        // Stays false if any init step throws; the steps after the failing one are skipped, and
        // initComplete still fires, with false.
        boolean success = false;
        try {
            // SdkConfigManager keeps the application context from this call, so its later config
            // reads need no activity.
            SdkConfigManager.getInstance().init(activity);
            PlugManager.getInstance().init(activity);
            // 外网IP, IPv4 和 IPv6
            DeviceIpHelper.getInstance().initDeviceIp(activity);
            DeviceIpHelper.getInstance().initIPv6(activity);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "initSDK failed: " + e.getMessage());
        }
        final boolean result = success;
        // Posted to the main looper so initComplete runs on the UI thread even when initSDK is
        // called from a worker thread; a null initCallback is skipped there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (initCallback != null) {
                    initCallback.initComplete(result);
                }
            }
        });
    }

    /**
     * 第三方登录 (QQ、微信) 的平台答复: 解析出用户 (没有 loginMode 时用 mode), 交给 handleLoginResult
     */
    public void handleThirdLogin(Activity activity, BaseBean baseBean, String mode) {
        UserBean userBean = null;
        // Only status "0" is parsed into a user; any other status, or a null bean, leaves a blank
        // UserBean, which handleLoginResult still receives together with the original baseBean.
        if (baseBean != null && "0".equals(baseBean.getStatus())) {
            userBean = JsonUtil.getInstance().fromJson(baseBean.getData(), UserBean.class);
        }
        if (userBean == null) {
            userBean = new UserBean();
        }
        // A login mode sent by the server is kept; only an empty one is replaced, so a QQ reply
        // without loginMode gets "QQLogin" as both its login mode and its report action.
        if (TextUtils.isEmpty(userBean.getLoginMode())) {
            userBean.setLoginMode(mode);
            userBean.setLoginReportAction(mode);
        }
        PritatixUserManager.getInstance().handleLoginResult(activity, baseBean, userBean);
    }

    public IPritaTixCallback getCallback() {
        return mCallback;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Prefers the activity given to initSDK; before init it falls back to
     * ToolUtil.currentActivity, which may itself be null.
     */
    private Activity activity() {
        return mActivity != null ? mActivity : ToolUtil.currentActivity;
    }

    /**
     * Builds the {status, message, data} JSON string handed to game callbacks, with null data sent
     * as "". If put throws, only the status survives, e.g. {"status":"-1"}.
     */
    private static String result(String status, String message, Object data) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", status);
            jsonObject.put("message", message);
            jsonObject.put("data", data == null ? "" : data);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "{\"status\":\"" + status + "\"}";
        }
    }

    private String noLoginMsg() {
        return ResUtil.getString(activity(), "lt_no_login_msg");
    }

    // ---------------------------------------------------------------- 登录与账号

    public void login(IPritaTixCallback callback) {
        Log.d(TAG, "login");
        // A non-null callback replaces the stored one, so later login results reach the latest
        // caller; null keeps the callback stored earlier.
        if (callback != null) {
            mCallback = callback;
        }
        final Activity activity = activity();
        // runOnUiThread lets login be called from any thread, since the dialog has to be shown on
        // the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new LoginIndexDialog(activity).show();
            }
        });
    }

    public void wxLogin(IPritaTixCallback callback) {
        Log.d(TAG, "wxLogin");
        // 微信授权: 结果由微信交给 WXEntryActivity, 用 code 到平台换取用户
        String appId = ToolUtil.FindManifestData("WechateAppID");
        IWXAPI api = WXAPIFactory.createWXAPI(activity().getApplicationContext(), appId, true);
        api.registerApp(appId);
        // Only the not-installed case is answered here; when the request goes out, the result
        // arrives later through WXEntryActivity and this method passes nothing to callback.
        if (!api.isWXAppInstalled()) {
            callback.loginCallBack(result("-1", "未安装微信", ""));
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state string travels with the auth request and comes back in WeChat's reply.
        req.state = "pritatix_wx_login";
        boolean ret = api.sendReq(req);
        Log.d(TAG, "wxLogin sendReq result: " + ret);
    }

    public void qqLogin(final IPritaTixCallback callback) {
        Log.d(TAG, "qqLogin");
        final Activity activity = activity();
        // Tencent login with scope "all": completion leads to a server login request, while error
        // and cancel each end in one loginCallBack with an error status.
        Tencent.createInstance(ToolUtil.FindManifestData("QQAppID"), activity).login(activity, "all", new IUiListener() {
            @Override
            public void onComplete(Object response) {
                try {
                    // The response is cast to JSONObject and must hold openid and access_token; a
                    // missing key or other type throws and is reported as status "-2".
                    JSONObject json = (JSONObject) response;
                    Map<String, Object> params = new HashMap<>();
                    params.put("openId", json.getString("openid"));
                    params.put("accessToken", json.getString("access_token"));
                    params.put("game", SdkConfigManager.getInstance().getGame());
                    params.put("channelNo", SdkConfigManager.getInstance().getChannelNo());
                    // The server exchanges the QQ openId and accessToken for a platform user; its
                    // answer goes through handleThirdLogin with mode "QQLogin".
                    BaseHttpRequest.getInstance().loginRequest(activity, true, SdkConfigManager.getInstance().getUrlApi("qqLogin"), params, new Callable<BaseBean>() {
                        @Override
                        public void call(BaseBean baseBean) {
                            handleThirdLogin(activity, baseBean, "QQLogin");
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.loginCallBack(result("-2", "QQ登录异常", ""));
                }
            }

            @Override
            public void onError(UiError error) {
                Log.e(TAG, "qqLogin onError: " + error.errorCode + " " + error.errorMessage);
                // The Tencent error code becomes the status string, e.g. errorCode 100 is reported
                // as status "100".
                callback.loginCallBack(result(String.valueOf(error.errorCode), "QQ授权失败", ""));
            }

            @Override
            public void onCancel() {
                callback.loginCallBack(result("-1", "取消QQ授权", ""));
            }
        });
    }

    public void share(String shareName, String jsonParams, final Callable<String> callback) {
        Log.d(TAG, "share " + shareName + ": " + jsonParams);
        Activity activity = activity();
        try {
            JSONObject params = new JSONObject(jsonParams);
            // Type "photo" selects an image share; any other or missing type shares a link to the
            // configured share URL.
            boolean isPhoto = "photo".equals(params.optString("type"));
            if ("QQShare".equals(shareName)) {
                Bundle bundle = new Bundle();
                if (isPhoto) {
                    String photoUri = params.getString("photoUri");
                    // A missing image file returns without calling callback.
                    if (!new File(photoUri).exists()) {
                        Log.w(TAG, "QQ share image file don't exist: " + photoUri);
                        return;
                    }
                    bundle.putInt("req_type", Tencent.SHARE_TYPE_IMAGE);
                    bundle.putString("imageLocalUrl", photoUri);
                } else {
                    // Link share: title is required (a missing key throws and ends in "fail"),
                    // description is optional, and the target URL is urlApi.share from the config.
                    bundle.putInt("req_type", Tencent.SHARE_TYPE_DEFAULT);
                    bundle.putString("title", params.getString("title"));
                    bundle.putString("summary", params.optString("description"));
                    bundle.putString("targetUrl", SdkConfigManager.getInstance().getUrlApi("share"));
                }
                // QQ completion maps to "success"; both error and cancel map to "fail".
                Tencent.createInstance(ToolUtil.FindManifestData("QQAppID"), activity).shareToQQ(activity, bundle, new IUiListener() {
                    @Override
                    public void onComplete(Object response) {
                        callback.call("success");
                    }

                    @Override
                    public void onError(UiError error) {
                        Log.e(TAG, "QQ share onError: " + error.errorCode + " " + error.errorMessage);
                        callback.call("fail");
                    }

                    @Override
                    public void onCancel() {
                        callback.call("fail");
                    }
                });
            } else if ("WXShare".equals(shareName)) {
                // mediaTag is required for every WeChat share, image or link; a missing key throws
                // and callback gets "fail".
                String mediaTag = params.getString("mediaTag");
                WXMediaMessage msg;
                if (isPhoto) {
                    String photoUri = params.getString("photoUri");
                    WXImageObject imageObject = new WXImageObject();
                    imageObject.setImagePath(photoUri);
                    msg = new WXMediaMessage(imageObject);
                    // The thumbnail is the photo decoded, scaled to 150x150 and JPEG-compressed to
                    // at most 32 KB minus one byte; a file that cannot be decoded is shared with
                    // no thumbnail.
                    Bitmap bmp = BitmapFactory.decodeFile(photoUri);
                    if (bmp != null) {
                        msg.thumbData = WechatUtil.bitmap2Bytes(Bitmap.createScaledBitmap(bmp, 150, 150, true), 32 * 1024 - 1);
                    }
                    msg.messageAction = params.optString("action");
                } else {
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = SdkConfigManager.getInstance().getUrlApi("share");
                    msg = new WXMediaMessage(webpage);
                    msg.title = params.getString("title");
                    msg.description = params.optString("description");
                    // thumbnailUrl is looked up as a drawable resource name; a result of 0 is
                    // treated as no such drawable and the link is shared without a thumbnail.
                    int resId = ResUtil.getResId(activity, "drawable", params.optString("thumbnailUrl"));
                    if (resId != 0) {
                        msg.thumbData = WechatUtil.bitmap2Bytes(WechatUtil.decodeResource(activity.getResources(), resId), 32 * 1024 - 1);
                    }
                }
                msg.mediaTagName = mediaTag;
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // "pritatix_share" followed by the current millis gives each request its own id,
                // which ties WeChat's later answer to the callback stored below.
                req.transaction = "pritatix_share" + System.currentTimeMillis();
                req.message = msg;
                // scene is 0 when the key is absent.
                req.scene = params.optInt("scene");
                String appId = ToolUtil.FindManifestData("WechateAppID");
                IWXAPI api = WXAPIFactory.createWXAPI(activity.getApplicationContext(), appId, true);
                api.registerApp(appId);
                // WeChat answers through WXEntryActivity, which hands the result to the callback
                WXEntryActivity.setShareCallback(req.transaction, callback);
                boolean ret = api.sendReq(req);
                Log.d(TAG, "WX share sendReq result: " + ret);
                // When sendReq returns false no answer will arrive, so the stored callback is
                // cleared and "fail" is reported here instead.
                if (!ret) {
                    WXEntryActivity.setShareCallback(null, null);
                    callback.call("fail");
                }
            }
        } catch (Exception e) {
            // Any JSON or share-building exception, including malformed jsonParams, ends in
            // "fail".
            e.printStackTrace();
            Log.e(TAG, "share " + shareName + " Exception: " + e.getMessage());
            callback.call("fail");
        }
    }

    public void logout(IPritaTixCallback callback) {
        Log.d(TAG, "logout");
        // Prefers the passed callback, else the stored one; the user manager logs out even when
        // neither exists.
        IPritaTixCallback cb = callback != null ? callback : mCallback;
        PritatixUserManager.getInstance().logout();
        if (cb != null) {
            cb.loginOutCallBack("{\"status\":\"0\",\"message\":\"注销成功\"}");
        }
    }

    /**
     * 切换账号: 注销后重新打开登录
     */
    public void switchAccount(IPritaTixCallback callback) {
        Log.d(TAG, "switchAccount");
        // Both steps use the same callback: logout notifies it, and login then stores it as
        // mCallback when it is non-null.
        IPritaTixCallback cb = callback != null ? callback : mCallback;
        logout(cb);
        login(cb);
    }

    /**
     * @param type 0 免切换登录: 只注销并通知游戏, 由游戏自行回到登录; 其他: 注销后打开登录
     */
    public void switchAccount(String type, IPritaTixCallback callback) {
        Log.d(TAG, "switchAccount type = " + type);
        // Only the exact string "0" skips reopening login; null or any other type logs out and
        // opens login.
        if ("0".equals(type)) {
            logout(callback);
        } else {
            switchAccount(callback);
        }
    }

    /**
     * 账号激活: 输入激活码后提交
     */
    public void activate(IPritaTixCallback callback) {
        Log.d(TAG, "activate");
        final Activity activity = activity();
        // The user is read once here, so the code is submitted for the account that was logged in
        // when the dialog opened.
        final UserBean user = PritatixUserManager.getInstance().getLoginUser();
        if (user == null) {
            ToastUtils.show(noLoginMsg());
            return;
        }
        final EditText keyEdit = new EditText(activity);
        keyEdit.setHint("请输入激活码");
        new AlertDialog.Builder(activity)
                .setTitle("账号激活")
                .setView(keyEdit)
                .setPositiveButton("激活", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String key = keyEdit.getText().toString().trim();
                        // An empty or all-space code sends no request; the toast is shown and the
                        // dialog still closes on the button press.
                        if (TextUtils.isEmpty(key)) {
                            ToastUtils.show("请输入激活码");
                            return;
                        }
                        CommonHttpService.getInstance().forceActivate(activity, user, key, new Callable<BaseBean>() {
                            @Override
                            public void call(BaseBean baseBean) {
                                // A null bean is shown as the data-format message; otherwise only
                                // the server's message is shown, whatever the status.
                                if (baseBean == null) {
                                    ToastUtils.show(ResUtil.getString(activity, "lt_data_format_msg"));
                                    return;
                                }
                                Log.d(TAG, "activate result: " + baseBean.getStatus() + " " + baseBean.getMessage());
                                ToastUtils.show(baseBean.getMessage());
                            }
                        });
                    }
                })
                .setNegativeButton("取消", null)
                .create()
                .show();
    }

    /**
     * 退出游戏确认: quitCallBack status 1 退出, 0 取消
     */
    public void quit(IPritaTixCallback callback) {
        Log.d(TAG, "quit");
        final IPritaTixCallback cb = callback != null ? callback : mCallback;
        // Not cancelable, so the user has to pick a button: "1" means quit and "0" cancel. This
        // method only reports the choice and does not end the app.
        new AlertDialog.Builder(activity())
                .setTitle("温馨提示")
                .setMessage("确定要退出游戏吗？")
                .setCancelable(false)
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (cb != null) {
                            cb.quitCallBack("{\"status\":\"1\",\"message\":\"退出游戏\"}");
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (cb != null) {
                            cb.quitCallBack("{\"status\":\"0\",\"message\":\"取消退出\"}");
                        }
                    }
                })
                .create()
                .show();
    }

    public void accountCenter(IPritaTixCallback callback) {
        Log.d(TAG, "accountCenter");
        // Opens only for a logged-in user; otherwise the not-logged-in message is shown.
        if (PritatixUserManager.getInstance().getLoginUser() != null) {
            new AccountCenterDialog("", activity()).show();
        } else {
            ToastUtils.show(noLoginMsg());
        }
    }

    /**
     * 客服/帮助页面
     */
    public void helper(String roleLevel, String roleName, String gameZone, IPritaTixCallback callback) {
        UserBean user = PritatixUserManager.getInstance().getLoginUser();
        // appendQueryParameter encodes each value; with no logged-in user the username is "", and
        // with no helper URL configured the base is "".
        String url = Uri.parse(SdkConfigManager.getInstance().getUrlApi("helper")).buildUpon()
                .appendQueryParameter("roleLevel", roleLevel)
                .appendQueryParameter("roleName", roleName)
                .appendQueryParameter("gameZone", gameZone)
                .appendQueryParameter("game", SdkConfigManager.getInstance().getGame())
                .appendQueryParameter("username", user == null ? "" : user.getUsername())
                .build().toString();
        Log.d(TAG, "helper url = " + url);
        openWebView(url);
    }

    // ---------------------------------------------------------------- 角色上报

    public void loginReport(String jsonParams, IPritaTixCallback callback) throws JSONException {
        roleReport("login", jsonParams);
    }

    public void createRoleReport(String jsonParams, IPritaTixCallback callback) throws JSONException {
        roleReport("createRole", jsonParams);
    }

    public void levelUpReport(String jsonParams, IPritaTixCallback callback) throws JSONException {
        roleReport("levelUp", jsonParams);
    }

    /**
     * Shared by the three report methods, with kind naming the event, e.g. createRoleReport sends
     * kind=createRole. The role JSON is parsed first, so malformed jsonParams throws JSONException
     * to the caller before any request is sent; the server's answer is only logged.
     */
    private void roleReport(final String kind, String jsonParams) throws JSONException {
        JSONObject role = new JSONObject(jsonParams);
        UserBean user = PritatixUserManager.getInstance().getLoginUser();
        Map<String, Object> params = new HashMap<>();
        params.put("kind", kind);
        params.put("role", role.toString());
        params.put("username", user == null ? "" : user.getUsername());
        HttpUtilsNew.asyncPostNew(SdkConfigManager.getInstance().getUrlApi("roleReport"), params, new Callable<String>() {
            @Override
            public void call(String result) {
                Log.d(TAG, kind + " report result: " + result);
            }
        });
    }

    // ---------------------------------------------------------------- 支付

    /**
     * 支付: 需要登录; 订单JSON的字段与登录会话一起提交到支付接口, 结果通过 payCallBack 返回
     */
    public void pay(String jsonParams, IPritaTixCallback callback) throws JSONException {
        Log.d(TAG, "pay");
        final IPritaTixCallback cb = callback != null ? callback : mCallback;
        // Parsed before the login check, so malformed order JSON throws to the caller even when no
        // user is logged in.
        JSONObject order = new JSONObject(jsonParams);
        UserBean user = PritatixUserManager.getInstance().getLoginUser();
        if (user == null) {
            cb.payCallBack(result("-1", noLoginMsg(), ""));
            return;
        }
        Map<String, Object> params = new HashMap<>();
        // Every order field is sent as a string, e.g. {"amount":6} becomes amount="6"; the session
        // fields put below overwrite any order key with the same name.
        Iterator<String> keys = order.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            params.put(key, String.valueOf(order.get(key)));
        }
        params.put("username", user.getUsername());
        params.put("sid", user.getSid());
        params.put("token", user.getToken());
        params.put("game", SdkConfigManager.getInstance().getGame());
        params.put("channelNo", SdkConfigManager.getInstance().getChannelNo());
        BaseHttpRequest.getInstance().memberRequest(activity(), true, SdkConfigManager.getInstance().getUrlApi("pay"), params, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean baseBean) {
                if (baseBean == null) {
                    cb.payCallBack(result("-1", ResUtil.getString(activity(), "lt_data_format_msg"), ""));
                    return;
                }
                Object data = baseBean.getData();
                // data reaches the game as a nested JSON object when it parses, otherwise as the
                // raw string.
                try {
                    data = new JSONObject(baseBean.getData());
                } catch (Exception e) {
                    Log.d(TAG, "pay data is not JSON: " + baseBean.getData());
                }
                cb.payCallBack(result(baseBean.getStatus(), baseBean.getMessage(), data));
            }
        });
    }

    // ---------------------------------------------------------------- web view

    /**
     * @param jsonParam {"url": "..."}
     */
    public void showWebView(String jsonParam) {
        try {
            String url = new JSONObject(jsonParam).getString("url");
            openWebView(url);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "showWebView JSONException: " + e.getMessage());
        }
    }

    private void openWebView(String url) {
        Activity activity = activity();
        // Full-screen dialog holding a new WebView; the plain WebViewClient keeps link navigation
        // inside this view instead of handing it to a browser.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        dialog.setContentView(webView);
        dialog.show();
    }

    // ---------------------------------------------------------------- 设备信息与配置

    public String getPropertiesValue(String key) {
        String value = PropertiesUtil.getPropertiesValue(key);
        // Never returns null: a missing key gives "".
        return value == null ? "" : value;
    }

    public String getDeviceInfo() {
        Activity activity = activity();
        JSONObject info = new JSONObject();
        // Fields are put in order; if one throws, the later ones are skipped and the partial JSON
        // is still returned.
        try {
            info.put("model", Build.MODEL);
            info.put("brand", Build.BRAND);
            info.put("osVersion", Build.VERSION.RELEASE);
            info.put("serial", PhoneUtil.getUniqueSerial(activity));
            info.put("networkType", NetUtil.getNetworkType(activity));
            info.put("appVersion", ApkUtil.getVersionName(activity));
            info.put("deviceUUID", SdkConfigManager.getInstance().getLtDeviceUUID(activity));
            info.put("deviceName", SdkConfigManager.getInstance().getLtDeviceName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info.toString();
    }

    public String getDeviceInfo(String type) {
        try {
            // Builds the full info and picks one field, e.g. getDeviceInfo("model") gives
            // Build.MODEL; an unknown type gives "".
            return new JSONObject(getDeviceInfo()).optString(type, "");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    // ---------------------------------------------------------------- 插件

    /**
     * SDK自带: ReportAdEventLog, ShowPermissionTip, PrivacyCollection, ThirdPartyCollection;
     * 其他交给同名插件, 没有插件时回调 {"code":10}
     */
    public void start(String plugName, Callable callback, String param) {
        Log.d(TAG, "start plug: " + plugName);
        Activity activity = activity();
        // Built-in names are checked first, so a configured plugin with one of these names is
        // never reached.
        if ("ReportAdEventLog".equals(plugName)) {
            AdConfigUtil.getInstance().reportAdEvent(param);
        } else if ("ShowPermissionTip".equals(plugName)) {
            new PermissionTipDialog(activity, param, callback).show();
        } else if ("PrivacyCollection".equals(plugName)) {
            new PrivacyPolicyDialog(activity, false, false).show(4, null);
        } else if ("ThirdPartyCollection".equals(plugName)) {
            new PrivacyPolicyDialog(activity, false, false).show(5, null);
        } else {
            // Other names go to the plugin PlugManager returns; without one, a non-null callback
            // gets code 10, and a null callback gets no signal at all.
            ToolPlug toolPlug = PlugManager.getInstance().getToolPlug(plugName, activity);
            if (toolPlug != null) {
                toolPlug.start(activity, callback, param);
            } else if (callback != null) {
                Log.d(TAG, plugName + " is not integrated");
                callback.call("{\"code\":10}");
            }
        }
    }

    public void start(String plugName, String param, Callable callback) {
        // Same call with param and callback swapped, for callers that pass them in this order.
        start(plugName, callback, param);
    }

    // ---------------------------------------------------------------- 生命周期

    public void onStart() {
        // The game has to forward its activity lifecycle here; each such call goes straight to
        // PlugManager.
        PlugManager.getInstance().onStart();
    }

    public void onResume() {
        PlugManager.getInstance().onResume();
    }

    public void onPause() {
        PlugManager.getInstance().onPause();
    }

    public void onStop() {
        PlugManager.getInstance().onStop();
    }

    public void onDestroy() {
        PlugManager.getInstance().onDestroy();
    }

    public void onNewIntent(Intent intent) {
        PlugManager.getInstance().onNewIntent(intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PlugManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go to PermissionTipDialog, not to plugins.
        PermissionTipDialog.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
