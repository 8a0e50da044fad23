/*
 * Receives WeChat's reply to a payment and reports it before closing itself. onCreate builds the
 * WeChat API with the app ID from the manifest and passes it the launching intent; onNewIntent
 * passes on any later intent. Either path ends in onResp when the reply is a response. A payment
 * response becomes a purchase event code plus a success or failure Lua callback, and the activity
 * finishes after every response.
 */
package com.privirix.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.WechatDelegate;
import com.privirix.sdk.AdditionManager;
import com.privirix.sdk.QCErrorCode;
import com.privirix.sdk.Toolkit.ToolUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat Pay hands its answer to this activity. The result goes to AdditionManager's "purchase"
 * event and to Lua with the SKU that WechatDelegate.charge recorded.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXPayEntryActivity";

    private IWXAPI mApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app ID comes from the manifest entry named "WechateAppID", spelled as it stands
        // there.
        mApi = WXAPIFactory.createWXAPI(this, ToolUtil.FindManifestData("WechateAppID"));
        // If the SDK does not accept the intent, no callback will come to close the screen, so it
        // is closed here.
        if (!mApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest intent instead of the one that first
        // created the activity.
        setIntent(intent);
        mApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        Log.d(TAG, "onReq(): req = " + req);
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "onResp: type = " + resp.getType() + ", errCode = " + resp.errCode + ", errStr = " + resp.errStr);
        // Other response types skip reporting but still reach finish below.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // The SKU is read once before the branch so that both the success and the failure
            // callbacks name the same item.
            String sku = WechatDelegate.getLastSku();
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                AdditionManager.handleEvent("purchase", QCErrorCode.SUCCESS.ordinal());
                ToolUtil.callGlobalLuaCallBack("onRechargeSuccess", sku);
            } else {
                // A user cancel maps to USER_CANCELED, and every other error code maps to
                // SYSTEM_ERROR; the event carries the enum's ordinal, not the WeChat code.
                int code = resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL
                        ? QCErrorCode.USER_CANCELED.ordinal() : QCErrorCode.SYSTEM_ERROR.ordinal();
                AdditionManager.handleEvent("purchase", code);
                ToolUtil.callGlobalLuaCallBack("onRechargeFail", sku);
            }
        }
        finish();
    }
}
