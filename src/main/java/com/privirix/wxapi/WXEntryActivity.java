/*
 * WeChat opens this activity to deliver its requests and answers. onCreate builds the API object
 * from the manifest app id and hands it the intent. onResp sends an authorization answer to a
 * login exchange over HTTP, sends an answer matching the pending share to that share's callback,
 * and sends anything else to WechatDelegate's handler; then it finishes. Login failures reach the
 * game as a JSON string through PritatixSDK's login callback.
 */
package com.privirix.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.WechatDelegate;
import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.http.BaseHttpRequest;
import com.privirix.sdk.Toolkit.ToolUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * WeChat delivers its answers here. The authorization answer (SendAuth.Resp) is exchanged at the
 * platform for the user; the answer to a share sent by PritatixSDK.share goes to its callback; any
 * other answer goes to WechatDelegate's handler.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";
    /**
     * Only one share can be pending at a time: a new setShareCallback replaces the earlier
     * transaction and callback, and the earlier share's answer then no longer matches.
     */
    private static String sShareTransaction;
    private static Callable<String> sShareCallback;
    private IWXAPI mApi;

    /**
     * PritatixSDK.share("WXShare") waits here for WeChat's answer to the request with this transaction.
     */
    public static void setShareCallback(String transaction, Callable<String> callback) {
        sShareTransaction = transaction;
        sShareCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This key must match the manifest meta-data name exactly as it is spelled here.
        String appid = ToolUtil.FindManifestData("WechateAppID");
        mApi = WXAPIFactory.createWXAPI(this, appid, false);
        try {
            // A false result means the intent was not a WeChat message, so the activity closes
            // without showing anything; an exception also closes it.
            if (!mApi.handleIntent(getIntent(), this)) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest delivery, so it matches the intent
        // that was just handled.
        setIntent(intent);
        if (!mApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        Log.d(TAG, "onReq(): req = " + req);
        // Requests that WeChat starts are not served; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "onResp: type = " + resp.getType() + ", errCode = " + resp.errCode + ", errStr = " + resp.errStr);
        if (resp instanceof SendAuth.Resp) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                wxLogin(((SendAuth.Resp) resp).code);
            } else {
                // The status is the WeChat errCode as text. A user cancel and any other error get
                // different messages.
                loginFailed(String.valueOf(resp.errCode), resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "取消微信授权" : "微信授权失败");
            }
        } else if (sShareCallback != null && sShareTransaction != null && sShareTransaction.equals(resp.transaction)) {
            // The callback and transaction are cleared before the call. This way a repeated answer
            // is not delivered twice, and the callback can register a new share without that share
            // being wiped.
            Callable<String> callback = sShareCallback;
            sShareCallback = null;
            sShareTransaction = null;
            callback.call(resp.errCode == BaseResp.ErrCode.ERR_OK ? "success" : "fail");
        } else if (WechatDelegate.getWXAPIEventHandler() != null) {
            WechatDelegate.getWXAPIEventHandler().onResp(resp);
        }
        // finish runs for every kind of answer, even while the login request is still in flight.
        // That request is bound to PritatixSDK's activity, not this one.
        finish();
    }

    /**
     * Exchanges the authorization code at the platform for the user.
     */
    private void wxLogin(String code) {
        final Activity activity = PritatixSDK.getInstance().getActivity();
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        params.put("game", SdkConfigManager.getInstance().getGame());
        params.put("channelNo", SdkConfigManager.getInstance().getChannelNo());
        BaseHttpRequest.getInstance().loginRequest(activity, true, SdkConfigManager.getInstance().getUrlApi("wxLogin"), params, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean baseBean) {
                try {
                    // A null reply is reported as status "-1". An exception while handling the
                    // login is reported below as "-2".
                    if (baseBean == null) {
                        loginFailed("-1", "微信登录失败");
                        return;
                    }
                    PritatixSDK.getInstance().handleThirdLogin(activity, baseBean, "WechatLogin");
                } catch (Exception e) {
                    e.printStackTrace();
                    loginFailed("-2", "微信登录异常");
                }
            }
        });
    }

    private static void loginFailed(String status, String message) {
        try {
            JSONObject json = new JSONObject();
            json.put("status", status);
            json.put("message", message);
            // On failure, data is always an empty string; status and message carry the reason.
            json.put("data", "");
            PritatixSDK.getInstance().getCallback().loginCallBack(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
