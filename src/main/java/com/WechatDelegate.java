/*
 * Connects a host game, which it notifies through Lua callbacks, to the WeChat open SDK for
 * sharing text, local images, network images and links, and for starting WeChat payments. The
 * Activity must be stored by init before initSdk creates and registers the shared IWXAPI and
 * response handler, since every share and payment method dereferences both. Each share records its
 * shareType in shared state, and the handler reports it to Lua when a response comes back
 * successful. Payment runs buyPurchase, then a pre-order through PurchaseUtil, then charge, which
 * builds a PayReq from the pre-order's "extra" JSON. Local image shares may wait for a storage
 * permission request, stashing their arguments until onRequestPermissionsResult replays them.
 */
package com;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.privirix.sdk.AdditionManager;
import com.privirix.sdk.QCErrorCode;
import com.privirix.sdk.QCLogger;
import com.privirix.sdk.QCPermissionHelper;
import com.privirix.sdk.QCPermissionStatus;
import com.privirix.sdk.Toolkit.FileUtil;
import com.privirix.sdk.Toolkit.RUtil;
import com.privirix.sdk.Toolkit.ToolUtil;
import com.privirix.sdk.addition.purchase.PrePurchaseHandler;
import com.privirix.sdk.addition.purchase.PurchaseTransaction;
import com.privirix.sdk.addition.purchase.PurchaseUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatDelegate {
	
    /**
     * Set only by init, yet read by every static method, so init must run before initSdk or any
     * share or payment call.
     */
    private static Activity sActivity = null;
    /**
     * Null until initSdk runs; calling a send method, charge, isWXAppInstalled or
     * checkVersionValid before then throws NullPointerException.
     */
    private static IWXAPI sApi;
    /**
     * Built in initSdk and handed out by getWXAPIEventHandler; it stays null until initSdk has
     * run.
     */
    private static IWXAPIEventHandler sWXAPIEventHandler;

    private static final String TAG = "WechatDelegate";

    /**
     * Used only by sendImageURL, as both the width and the height of the thumbnail, so network
     * images always get a 150x150 thumbnail.
     */
    private static final int THUMB_SIZE = 150;
    /**
     * Evaluates to 32767 and is passed to WechatUtil.bitmap2Bytes as the size bound for every
     * thumbnail built in this class.
     */
    private static final int MAX_KB = 32 * 1024 - 1;

    // 支持通过FileProvider分享文件的微信版本
    private static final int FILE_PROVIDER_SUPPORTED_VERSION = 654314752;

    /**
     * Overwritten by each share method before it sends, and only one value is kept, so a second
     * share that starts before the first response arrives replaces the type reported to Lua.
     */
    private static int sShareType = 0;
    /**
     * Starts empty and is set in charge just before the pay request is sent, so getLastSku returns
     * the SKU of the most recent attempt, including one whose sendReq returned false.
     */
    private static String sLastSku = "";

    private static String ERRCODE_OK = "ok";
    /**
     * Both paths are resolved once, when the class loads; local image filenames are read relative
     * to WRITABLE_PATH, and _sendImage copies them into SDCARD_ROOT.
     */
    private static final String SDCARD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    private static final String WRITABLE_PATH = ToolUtil.getWritablePath();
    // 申请权限时暂存的分享参数, 授权成功后读取
    private static JSONObject sShareJsonParam;
    // 申请所需权限
    private static String[] mRequiredPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Only stores the activity in the static field that every static method shares; it has to run
     * before initSdk.
     */
    public void init(Activity app, Boolean debug) {
        sActivity = app;
    }
    
    /**
     * Creates the API from the application context and registers the app ID read from the manifest
     * key "WechateAppID". The registration result is only logged, so a failed registration does
     * not stop the handler from being built.
     */
    public static void initSdk() {
        sApi = WXAPIFactory.createWXAPI(sActivity.getApplicationContext(), null);
        String appid = ToolUtil.FindManifestData("WechateAppID");
        boolean registerResult = sApi.registerApp(appid);
        Log.d(TAG, "Wechat sdk init result : " + registerResult);
        sWXAPIEventHandler = new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq req) {
                Log.d(TAG, "onReq(): req = " + req);
            }

            @Override
            public void onResp(BaseResp resp) {
                int result;
                boolean ok = false;
                // Maps the response code to a string resource name that is looked up at runtime,
                // so errcode_success, errcode_cancel, errcode_deny and errcode_unknown must all
                // exist in the app's resources for the toast.
                switch (resp.errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        result = sActivity.getResources().getIdentifier("errcode_success",	"string",
                        		sActivity.getPackageName());
                        ok = true;
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        result = sActivity.getResources().getIdentifier("errcode_cancel", "string",
                        		sActivity.getPackageName());
                        break;
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        result = sActivity.getResources().getIdentifier("errcode_deny", "string",
                        		sActivity.getPackageName());
                        break;
                    // Every code not listed above, for example a failed send, shows the
                    // unknown-error text and counts as not ok.
                    default:
                        result = sActivity.getResources().getIdentifier("errcode_unknown", "string",
                        		sActivity.getPackageName());
                        break;
                }

                Log.d(TAG, "onResp: ok = " + ok + ", errCode = " + resp.errCode + ", errStr = " + resp.errStr);
                Toast.makeText(sActivity, result, Toast.LENGTH_LONG).show();

                // 通过回调LUA通知平台分享成功
                if (ok) {
                	ToolUtil.callGlobalLuaCallBack("onWechatShareSucc", Integer.toString(getShareType()));
                }
            }
        };
    }

    public static IWXAPIEventHandler getWXAPIEventHandler() {
        return sWXAPIEventHandler;
    }
    
    //微信充值
    //需要在Manifest中定义WechatPurchasePreURL, 用于PurchaseUtil.PrePurchase预下单
    public static void buyPurchase(String sku, final String cost, String currency, String userId){
        // Removing the dashes turns the random UUID into a 32-character hex string, which serves
        // as this transaction's identifier.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        PurchaseTransaction trans = new PurchaseTransaction(cost, cost, currency, uuid, null);
    	trans.AddData("sku", sku);
        final String purchaseURL = ToolUtil.FindManifestData("WechatPurchasePreURL");
        // If the manifest lacks the pre-order URL, the SYSTEM_ERROR ordinal is reported to
        // AdditionManager and Lua gets onRechargeFail with the SKU; no pre-order is attempted.
        if(purchaseURL == null) {
            QCLogger.d("Not found WechatPurchasePreURL Define");
            AdditionManager.handleEvent("purchase", QCErrorCode.SYSTEM_ERROR.ordinal());
            ToolUtil.callGlobalLuaCallBack("onRechargeFail", sku);
            return;
        }

        // On a non-success code the handler reports that code, shows a retry message and sends
        // onRechargeFail with the SKU stored in the transaction; on success it hands the returned
        // transaction to charge, which reads its "extra" data.
        PurchaseUtil.PrePurchase(userId, "wechat", trans, new PrePurchaseHandler() {
            @Override
            public void handle(int code, PurchaseTransaction trans) {
                if (code != QCErrorCode.SUCCESS.ordinal()) {                	
                    AdditionManager.handleEvent("purchase", code);
                    ToolUtil.ShowMessage("Failed to recharge, please retry again.");
                    ToolUtil.callGlobalLuaCallBack("onRechargeFail", trans.GetData("sku"));
                    return;
                }
                charge(trans);
            }
        }, purchaseURL);
    }
    
    //微信充值
    //根据预下单返回的参数调起微信支付
    public static void charge(final PurchaseTransaction trans) { 
        // The work is posted to the UI thread, so the pay request goes out from the main thread
        // whichever thread delivered the pre-order result.
        sActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                String param = trans.GetData("extra");
                Log.d(TAG, "Wechat charge:" + param);
                try {
                    JSONObject jsonObject = new JSONObject(param);
                    // A "retcode" key marks a pre-order error and its "retmsg" is logged.
                    // Otherwise all seven keys are required: a missing key, a missing retmsg or
                    // unparsable JSON ends in the catch below with the same failure callback.
                    if (!jsonObject.has("retcode")) {
                        PayReq payReq = new PayReq();
                        payReq.appId = jsonObject.getString("appid");
                        payReq.partnerId = jsonObject.getString("partnerid");
                        payReq.prepayId = jsonObject.getString("prepayid");
                        payReq.nonceStr = jsonObject.getString("noncestr");
                        payReq.timeStamp = jsonObject.getString("timestamp");
                        payReq.packageValue = jsonObject.getString("package");
                        payReq.sign = jsonObject.getString("sign");
                        // The SKU is recorded before sending so that getLastSku already has it
                        // when the payment result comes back.
                        sLastSku = trans.GetData("sku");
                        boolean ret = sApi.sendReq(payReq);

                        Log.d(TAG, "Wechat sendReq ret :" + ret);
                    } else {
                        Log.e(TAG, "Wechat get error precharge result : " + jsonObject.getString("retmsg"));
                        ToolUtil.ShowMessage("Failed to recharge, please retry again.");
                        ToolUtil.callGlobalLuaCallBack("onRechargeFail", trans.GetData("sku"));
                    }
                } catch (Exception e) {
                    QCLogger.i(e);
                    Log.e(TAG, "Wechat get error precharge result.");
                    ToolUtil.ShowMessage("Failed to recharge, please retry again.");
                    ToolUtil.callGlobalLuaCallBack("onRechargeFail", trans.GetData("sku"));
                }
            }
        });        
    }
    
    public static int getShareType() {
		return sShareType;
	}

    public static String getLastSku() { return sLastSku; }

    /**
     * 分享文本
     * @param text 要分享的文本
     * @param scene 要分享到的场景
     * @param shareType 此次分享的唯一标识
     */
    public static void sendText(String text, int scene, int shareType) {
        // The text is used as both the object text and the message description, and the
        // transaction ID starts with "text".
        Log.d(TAG, "sendText(): text =" + text + ", scene = " + scene + ", shareType = " + shareType);
        sShareType = shareType;

        WXTextObject textObject = new WXTextObject();
        textObject.text = text;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObject;
        msg.description = text;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text");
        req.message = msg;
        req.scene = scene;

        boolean ret = sApi.sendReq(req);
        Log.d(TAG, "Send text to wechat result: " + ret);

    }

    /**
     * 判断SDK卡是否已经授权
     * @return true: 已经授权, false, 未授权
     */
    public static boolean isSDCardPermisionGranted() {
        // 6.0以下版本默认开启权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (QCPermissionHelper.getInstance().getPermissionStatus(sActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != QCPermissionStatus.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 分享本地图片
     * @param filename 要分享的图片文件名
     * @param scaleWidth 图片缩放宽度
     * @param scaleHeight 图片缩放高度
     * @param scene 分享到的场景
     * @param shareType 此次分享的唯一标识
     */
    public static void sendImage(String filename, int scaleWidth,
                                 int scaleHeight, int scene, int shareType) {

        Log.d(TAG, "sendImage():" +
                " image = " + filename + "\n scaleWidth = " +
                scaleWidth + "\n scaleHeight = " + scaleHeight +
                "\n shareType = " + shareType + "\n scene = " + scene);
        // 判断授权情况
        if (QCPermissionHelper.getInstance().getPermissionStatus(sActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == QCPermissionStatus.PERMISSION_DISABLED) {
            // 拒绝授权并且选择不再提示
            Log.d(TAG, "SDK卡存储权限被用户拒绝，并且勾选了不再提醒");
            // 回调lua, 需要打开权限窗口
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("name", "WRITE_EXTERNAL_STORAGE");
                ToolUtil.callLuaCallBack("onRequestPermissionsFail", jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        // 如果是6.0以上的系统, 申请必要的权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && QCPermissionHelper.getInstance().requestPermissions(sActivity, mRequiredPermissions, 126)) {
            // 暂存分享参数
            sShareJsonParam = new JSONObject();
            try {
                sShareJsonParam.put("image", filename);
                sShareJsonParam.put("scaleWidth", scaleWidth);
                sShareJsonParam.put("scaleHeight", scaleHeight);
                sShareJsonParam.put("scene", scene);
                sShareJsonParam.put("shareType", shareType);
                Log.d(TAG, "share params = " + sShareJsonParam.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }

        // 微信版本支持且7.0以上系统, 通过FileProvider分享, 不需要拷贝到sdcard
        if (checkVersionValid() && checkAndroidNotBelowN()) {
            _sendImageOs11(filename, scaleWidth, scaleHeight, scene, shareType);
        } else {
            _sendImage(filename, scaleWidth, scaleHeight, scene, shareType);
        }

    }


    /**
     * Requires the file under WRITABLE_PATH to exist. It copies the file into the app's external
     * files directory, turns the copy into a FileProvider URI that WeChat can read, and builds the
     * thumbnail from that copy.
     */
    private static void _sendImageOs11(String filename, int scaleWidth,
                            int scaleHeight, int scene, int shareType) {
        sShareType = shareType;
        WXImageObject imageObject;
        try {
            // The filename is relative: "shot.png" resolves to WRITABLE_PATH + "/shot.png", and
            // the copy keeps the same relative name under the destination directory.
            String fullFileName = WRITABLE_PATH + "/" + filename;
            Log.d(TAG, "imagePath = " + fullFileName);
            // 判断文件是否存在, 不存在直接返回
            java.io.File file = new java.io.File(fullFileName);
            if (!file.exists()) {
                Log.w(TAG, "Image file don't exist.");
                ToolUtil.showMessage(RUtil.getResIdentifier(sActivity, "send_img_file_not_exist", "string"));
                return;
            }
            Context context = sActivity.getApplicationContext();
            // android11 外部存储只能访问私有目录
            String sdcardFileName = context.getExternalFilesDir(null) + "/" + filename;
            // 拷贝图片到应用私有外部目录
            if (!FileUtil.copyFile(fullFileName, sdcardFileName)) {
                Log.w(TAG, "Copy file to external file fail.");
                return;
            }
            java.io.File image = new java.io.File(sdcardFileName);
            // The content URI string, not a file path, goes into setImagePath, since the
            // app-specific directory is readable by WeChat only through the granted URI.
            String fileUri = getFileUri(context, image);
            imageObject = new WXImageObject();
            imageObject.setImagePath(fileUri);
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imageObject;

            // For an undecodable file decodeFile returns null and createScaledBitmap then throws,
            // which ends in the catch below.
            Bitmap bmp = BitmapFactory.decodeFile(sdcardFileName);
            // The thumbnail uses the caller's width and height as given, and the full-size bitmap
            // is released right after scaling unless the scaler handed back the same bitmap.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, scaleWidth, scaleHeight, true);
            if (thumbBmp != bmp) bmp.recycle();
            msg.thumbData = WechatUtil.bitmap2Bytes(thumbBmp, MAX_KB);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.message = msg;
            req.scene = scene;
            boolean ret = sApi.sendReq(req);
            Log.d(TAG, "Send image to wechat result :" + ret);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does the same as _sendImageOs11 except that it copies into the external storage root and
     * passes the plain path, so the copy needs WRITE_EXTERNAL_STORAGE. Permission replays always
     * use this path.
     */
    private static void _sendImage(String filename, int scaleWidth,
                                   int scaleHeight, int scene, int shareType) {
        sShareType = shareType;
        WXImageObject imageObject;
        try {
            String fullFileName = WRITABLE_PATH + "/" + filename;
            Log.d(TAG, "imagePath = " + fullFileName);
            // 判断文件是否存在, 不存在直接返回
            java.io.File file = new java.io.File(fullFileName);
            if (!file.exists()) {
                Log.w(TAG, "Image file don't exist.");
                ToolUtil.showMessage(RUtil.getResIdentifier(sActivity, "send_img_file_not_exist", "string"));
                return;
            }
            String sdcardFileName = SDCARD_ROOT + "/" + filename;
            // 拷贝图片到sdcard
            if (!FileUtil.copyFile(fullFileName, sdcardFileName)) {
                Log.w(TAG, "Copy file to sdcard fail.");
                return;
            }
            imageObject = new WXImageObject();
            imageObject.setImagePath(sdcardFileName);
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imageObject;

            Bitmap bmp = BitmapFactory.decodeFile(sdcardFileName);
            // The caller's width and height are used unchanged, so passing 100 and 100 gives a
            // 100x100 thumbnail whatever the source's aspect ratio.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, scaleWidth, scaleHeight, true);
            if (thumbBmp != bmp) bmp.recycle();
            msg.thumbData = WechatUtil.bitmap2Bytes(thumbBmp, MAX_KB);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.message = msg;
            req.scene = scene;
            boolean ret = sApi.sendReq(req);
            Log.d(TAG, "Send image to wechat result :" + ret);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 分享网络图片
     * @param imageURL 要分享的图片网络地址
     * @param scene 要分享到的场景
     * @param shareType 此次分享的唯一标识
     */
    public static void sendImageURL(final String imageURL, final int scene, final int shareType) {

        Log.d(TAG, "sendImage(): imageURL = " + imageURL + ", scene = " + scene + ", shareType = " + shareType);
        sShareType = shareType;

        // The download runs on a new thread because network access on the main thread throws
        // NetworkOnMainThreadException on Android.
        new Thread() {
            @Override
            public void run() {
                WXImageObject imageObject = new WXImageObject();
                // The URL string itself is set as the image path; the only data downloaded here is
                // what the thumbnail is built from.
                imageObject.imagePath = imageURL;
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imageObject;

                try {
                    InputStream in = new URL(imageURL).openStream();
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    in.close();
                    // A response that does not decode as an image returns a null bitmap; the user
                    // sees load_image_failed and nothing is sent.
                    if (bmp == null) {
                        ToolUtil.showMessage(RUtil.getResIdentifier(sActivity, "load_image_failed", "string"));
                        return;
                    }
                    Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                    if (thumbBmp != bmp) bmp.recycle();
                    msg.thumbData = WechatUtil.bitmap2Bytes(thumbBmp, MAX_KB);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("img");
                    req.message = msg;
                    req.scene = scene;
                    boolean ret = sApi.sendReq(req);
                    Log.d(TAG, "Send image url to wechat result :" + ret);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    ToolUtil.showMessage(RUtil.getResIdentifier(sActivity, "load_image_failed", "string"));
                } catch (IOException e) {
                    e.printStackTrace();
                    ToolUtil.showMessage(RUtil.getResIdentifier(sActivity, "load_image_failed", "string"));
                }
            }
        }.start();

    }

    /**
     * 分享链接
     * @param url 要分享的链接地址
     * @param title 要分享的链接标题
     * @param desc 要分享的链接描述
     * @param scene 要分享到的场景
     * @param shareType 此次分享的唯一标识
     */
    public static void sendLinkURL(String url, String title, String desc, int scene, int shareType) {
        Log.d(TAG, "sendLinkURL(): url = " + url + "\n title = " + title + "\n desc = " + desc + "\n scene =  " + scene + "\n shareType = " + shareType);
        sShareType = shareType;

        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = title;
        msg.description = desc;

        // 使用游戏分享图标作为缩略图
        int resId = RUtil.getDrawable(sActivity.getApplicationContext(), "game_share_icon");
        Bitmap bmp = WechatUtil.decodeResource(ToolUtil.currentActivity.getResources(), resId);
        msg.thumbData = WechatUtil.bitmap2Bytes(bmp, MAX_KB);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = scene;

        boolean ret = sApi.sendReq(req);
        Log.d(TAG, "Send link url to wechat result: " + ret);
    }

    public static boolean isWXAppInstalled() {
        // Needs initSdk to have run, since sApi is null before then.
        return sApi.isWXAppInstalled();
    }

    private static String buildTransaction(String type) {
        // Adds the current milliseconds to the type, so "img" at millis 1234 gives "img1234" and a
        // null type gives "1234". Two same-type calls within one millisecond get the same ID.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }


    /**
     * The lifecycle hooks do nothing.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    /**
     * Only request code 126 is handled; the switch ignores any other code.
     */
    public void onRequestPermissionsResult(Integer requestCode, String[] permissions, Integer[] grantResults) {
        // 权限请求
        switch (requestCode) {
            // SDK卡存储权限请求
            case 126:
                // Code 126 must match the request code passed to requestPermissions in sendImage.
                // Only the first entry of grantResults is read, since only WRITE_EXTERNAL_STORAGE
                // was requested. An interrupted request (no entries) counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 获取授权成功, 读取暂存的sharejson参数, 进行分享
                    if (sShareJsonParam != null) {
                        // The replay always goes through _sendImage, whatever the WeChat and
                        // Android version checks would pick. The stashed parameters are not
                        // cleared afterwards, and a missing key is only logged, with no callback.
                        try {
                            _sendImage(sShareJsonParam.getString("image"),
                                    sShareJsonParam.getInt("scaleWidth"),
                                    sShareJsonParam.getInt("scaleHeight"),
                                    sShareJsonParam.getInt("scene"),
                                    sShareJsonParam.getInt("shareType"));
                        } catch (JSONException ex) {
                            Log.w(TAG, "JSONException:");
                            ex.printStackTrace();
                        }
                    }
                }
                else {
                    // 授权失败回调
                    JSONObject jsonObject = new JSONObject();
                    // A denial sends Lua the same callback and payload as the permanently-refused
                    // case in sendImage, so the script handles both alike.
                    try {
                        jsonObject.put("name", "WRITE_EXTERNAL_STORAGE");
                        ToolUtil.callLuaCallBack("onRequestPermissionsFail", jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    private static boolean checkVersionValid() {
        // Returns true only when the installed app's reported support level is at or above
        // FILE_PROVIDER_SUPPORTED_VERSION.
        int wxSdkVersion = sApi.getWXAppSupportAPI();
        if (wxSdkVersion >= FILE_PROVIDER_SUPPORTED_VERSION) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean checkAndroidNotBelowN() {
        // VERSION_CODES.N is API 24, the first level at which this class shares images by content
        // URI.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    private static String getFileUri(Context context, java.io.File file) {
        String packageName = context.getPackageName();
        // The authority must match a FileProvider declared as the package name plus
        // ".fileprovider", or getUriForFile throws IllegalArgumentException. Read access is then
        // granted to the WeChat app package so it can open the URI.
        String authority = packageName + ".fileprovider";
        Uri uri = FileProvider.getUriForFile(context, authority, file);
        context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri.toString();
    }
}
