/*
 * Bridges a Lua game layer and an account, payment, share and plugin SDK on Android. init builds
 * one shared callback object and one init-completion callback, then starts the SDK; the login,
 * logout, pay, report and quit calls all hand the SDK that same shared callback, whose methods
 * relay the SDK's JSON to named Lua functions through ToolUtil. Most calls are posted to the UI
 * thread of ToolUtil.currentActivity, while property, cookie and device-info getters run on the
 * caller's thread. The share methods build a new JSON request, copying an image from the writable
 * directory to external storage first, and the plugin methods turn SDK results into Lua events.
 * Activity lifecycle methods forward to the SDK, most of them only after init has run.
 */
package com;

import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.callback.IPritaTixCallback;
import com.pritatix.sdk.callback.IPritaTixInitCallback;
import com.pritatix.sdk.util.CookieUtil;
import com.privirix.sdk.Toolkit.FileUtil;
import com.privirix.sdk.Toolkit.ToolUtil;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelDelegate {
    private static final String TAG = "ChannelDelegate";
    /**
     * Shared by every SDK call below that takes a callback. It is assigned only in init, so those
     * calls need init to have run first or they pass null.
     */
    private static IPritaTixCallback sCallback;
    /**
     * Kept in a static field like sCallback, but used only once, as the completion listener passed
     * to initSDK.
     */
    private static IPritaTixInitCallback sInitCallback;

    /**
     * Both paths are read once, when the class loads. Share images are looked up by name under
     * WRITABLE_PATH and copied to the same name under SDCARD_ROOT.
     */
    private static final String SDCARD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    private static final String WRITABLE_PATH = ToolUtil.getWritablePath();

    /**
     * Gates six of the lifecycle forwards, onResume through onNewIntent; onActivityResult and
     * onRequestPermissionsResult forward whether or not it is set. Once true, nothing here sets it
     * back to false.
     */
    private static boolean sInited = false;

    /**
     * Must run before the other SDK calls here. Calling it again builds new callback objects,
     * replaces the shared ones and calls initSDK again.
     */
    public void init() {
        // The flag is set before initSDK is called, so the lifecycle methods below start
        // forwarding as soon as init begins, not when initComplete fires.
        sInited = true;
        // One instance serves all the SDK calls below; each of its four methods logs and relays
        // the SDK's JSON to Lua without parsing it.
        sCallback = new IPritaTixCallback() {
            @Override
            public void loginCallBack(String jsonParams) {
                Log.d(TAG,"loginCallBack : jsonParams = " + jsonParams);
                // Each SDK callback forwards its JSON unchanged to a Lua function named by the
                // string. The casing differs between these names ("Pritatix" vs "PritaTix",
                // "CallBack" vs "Callback"), so copy them exactly.
                ToolUtil.callLuaCallBack("onPritatixLoginCallBack",jsonParams);
            }

            @Override
            public void loginOutCallBack(String jsonParams) {
                Log.d(TAG, "loginOutCallBack : jsonParams = " + jsonParams);
                ToolUtil.callLuaCallBack("onPritaTixLogoutCallback",jsonParams);
            }

            @Override
            public void payCallBack(String jsonParams) {
                Log.d(TAG, "payCallBack : jsonParams = " + jsonParams);
                ToolUtil.callLuaCallBack("onPritaTixPayCallback", jsonParams);
            }

            @Override
            public void quitCallBack(String jsonParams) {
                Log.d(TAG, "quitCallBack : jsonParams = " + jsonParams);
                ToolUtil.callLuaCallBack("onPritaTixQuitCallback", jsonParams);
            }
        };

        // Runs ToolUtil.delayInitRunnable when one is set but does not clear it, so a second
        // completion would run it again.
        sInitCallback = new IPritaTixInitCallback() {
            @Override
            public void initComplete(boolean success) {
                Log.d(TAG,"initComplete : success = " + success);

                // success is never checked, so the delayed runnable and onPritaTixSdkInited
                // run whether init succeeded or failed. The runnable runs first, before Lua hears
                // that the SDK is ready.
                if(ToolUtil.delayInitRunnable != null) {
                    Log.d(TAG, "delayInitRunnable.run()");
                    ToolUtil.delayInitRunnable.run();
                }

                ToolUtil.callLuaCallBack("onPritaTixSdkInited", "");
            }
        };

        // Both callbacks go to initSDK; the shared one is the same object later calls pass, so
        // results from init and later calls reach Lua through the same four methods.
        PritatixSDK.initSDK(ToolUtil.currentActivity, sCallback, sInitCallback);
        // This is set only after initSDK returns on this thread, regardless of when initComplete
        // arrives.
        ToolUtil.delayInitPlugins = true;
        Log.d(TAG, "delayInitPlugins true");
        Log.d(TAG, "PritaTix SDK init over.");
    }

    public void batchQuerySkuPrice(String productSKUs, String priceType) {
        //do nothing.
    }

    /**
     * Posts to the UI thread and returns at once. An exception inside the runnable is printed and,
     * only if it has a message, sent to ToolUtil.postErrorLog; it never reaches the caller and Lua
     * is not told.
     */
    public static void login() {
        Log.d(TAG, "login");
        ToolUtil.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    PritatixSDK.getInstance().login(sCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                    if(e.getMessage()!=null){
                        ToolUtil.postErrorLog(TAG,"login Exception: "+e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Same UI-thread and error-log pattern as login, calling the SDK's wxLogin with the shared
     * callback.
     */
    public static void wxLogin() {
        Log.d(TAG, "wxLogin");
        ToolUtil.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    PritatixSDK.getInstance().wxLogin(sCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                    if(e.getMessage()!=null){
                        ToolUtil.postErrorLog(TAG,"wxLogin Exception: "+e.getMessage());
                    }
                }
            }
        });
    }


    /**
     * Same UI-thread and error-log pattern as login, calling the SDK's qqLogin with the shared
     * callback.
     */
    public static void qqLogin() {
        Log.d(TAG, "qqLogin");
        ToolUtil.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    PritatixSDK.getInstance().qqLogin(sCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                    if(e.getMessage()!=null){
                        ToolUtil.postErrorLog(TAG,"qqLogin Exception: "+e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Builds the SDK share request from the Lua JSON on the caller's thread, then posts only the
     * share call to the UI thread. Example: {"shareType":3,"scene":"s","image":"a.png"} checks
     * WRITABLE_PATH + "/a.png", copies it to SDCARD_ROOT + "/a.png" and sends
     * {"type":"photo","scene":"s","photoUri":that copy}; without "image" the input must hold
     * "title" and "desc", the latter sent as "description".
     */
    public static void qqShare(String jsonParams) {
        Log.d(TAG, "qqShare: jsonParams =" + jsonParams);
        try {
            final JSONObject params;
            JSONObject jsonParam = new JSONObject(jsonParams);
            // shareType is never sent to the SDK; it is kept only to be echoed back to Lua on
            // success.
            final int shareType = jsonParam.getInt("shareType");
            // The mere presence of the "image" key selects photo mode, whatever its value.
            boolean isImageShare = jsonParam.has("image");
            params = new JSONObject();
            params.put("type", isImageShare ? "photo" : "content");
            params.put("scene", jsonParam.getString("scene"));

            if (isImageShare) {
                String imageName = jsonParam.getString("image");
                String luaPath = WRITABLE_PATH + "/" + imageName;
                File luaFile = new File(luaPath);
                // Both early returns only log a warning, so Lua gets no callback for a missing or
                // uncopyable image.
                if (!luaFile.exists()) {
                    Log.w(TAG, "Image file don't exist.");
                    return;
                }

                String sdcardPath = SDCARD_ROOT + "/" + imageName;
                if (!FileUtil.copyFile(luaPath, sdcardPath)) {
                    Log.w(TAG, "Copy file to sdcard fail.");
                    return;
                }

                // The SDK gets the path of the copy on external storage, not the path in the
                // writable directory.
                params.put("photoUri", sdcardPath);
            } else {
                params.put("title", jsonParam.getString("title"));
                params.put("description", jsonParam.getString("desc"));
            }

            ToolUtil.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PritatixSDK.getInstance().share("QQShare", params.toString(), new Callable<String>() {
                        @Override
                        public void call(String result) {
                            Log.d(TAG, "qq share with result:" + result);
                            // Only "success", in any letter case, is acted on; any other result is
                            // only logged and Lua hears nothing.
                            if (result.equalsIgnoreCase("success")) {
                                // This uses callGlobalLuaCallBack rather than callLuaCallBack,
                                // passing shareType as a decimal string, so 3 becomes "3".
                                ToolUtil.callGlobalLuaCallBack("onQQShareSucc", Integer.toString(shareType));
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            // A key missing from the input, such as "scene", lands here before anything is posted.
            // An exception inside the posted runnable is outside this try.
            e.printStackTrace();
            if(e.getMessage()!=null){
                ToolUtil.postErrorLog(TAG,"qqShare Exception: "+e.getMessage());
            }
        }
    }

    /**
     * Follows qqShare, but photo mode also requires and forwards "action", content mode adds a
     * fixed "thumbnailUrl" of "game_icon", and both modes require "mediaTag". Success reaches
     * onWechatShareSucc with the shareType.
     */
    public static void wechatShare(String jsonParams) {
        Log.d(TAG, "wxShare: jsonParams =" + jsonParams);
        try {
            final JSONObject params;
            JSONObject jsonParam = new JSONObject(jsonParams);
            final int shareType = jsonParam.getInt("shareType");
            boolean isImageShare = jsonParam.has("image");
            params = new JSONObject();
            params.put("type", isImageShare ? "photo" : "content");
            params.put("scene", jsonParam.getString("scene"));
            if (isImageShare) {
                String imageName = jsonParam.getString("image");
                String luaPath = WRITABLE_PATH + "/" + imageName;
                File luaFile = new File(luaPath);
                if (!luaFile.exists()) {
                    Log.w(TAG, "Image file don't exist.");
                    return;
                }

                String sdcardPath = SDCARD_ROOT + "/" + imageName;
                if (!FileUtil.copyFile(luaPath, sdcardPath)) {
                    Log.w(TAG, "Copy file to sdcard fail.");
                    return;
                }

                params.put("photoUri", sdcardPath);
                params.put("action", jsonParam.getString("action"));
            } else {
                params.put("title", jsonParam.getString("title"));
                params.put("description", jsonParam.getString("desc"));
                params.put("thumbnailUrl",  "game_icon");
            }
            // mediaTag is read after the image copy, so input lacking it still copies the file to
            // external storage before the JSONException stops the share.
            params.put("mediaTag", jsonParam.getString("mediaTag"));
            ToolUtil.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PritatixSDK.getInstance().share("WXShare", params.toString(), new Callable<String>() {
                        @Override
                        public void call(String result) {
                            Log.d(TAG, "wx share with result:" + result);
                            if (result.equalsIgnoreCase("success")) {
                                ToolUtil.callGlobalLuaCallBack("onWechatShareSucc", Integer.toString(shareType));
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if(e.getMessage()!=null){
                ToolUtil.postErrorLog(TAG,"wechatShare Exception: "+e.getMessage());
            }
        }
    }

    /**
     * Same UI-thread and error-log pattern as login, passing the shared callback to the SDK's
     * logout.
     */
    public static void logout() {
        Log.d(TAG, "logout");
        ToolUtil.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    PritatixSDK.getInstance().logout(sCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                    if(e.getMessage()!=null){
                        ToolUtil.postErrorLog(TAG,"logout Exception: "+e.getMessage());
                    }
                }
            }
        });
    }

    public static boolean isConfirmExit() {
        // Runs synchronously on the caller's thread. It is true only when the SDK property
        // "exitGame" is exactly "1"; values such as "true" or " 1" give false.
        return PritatixSDK.getInstance().getPropertiesValue("exitGame").equals("1");
    }

    /**
     * Same UI-thread and error-log pattern as login, opening the SDK's account center with the
     * shared callback.
     */
    public static void showAccountCenter() {
        Log.d(TAG, "showAccountCenter");
        ToolUtil.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PritatixSDK.getInstance().accountCenter(sCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                    if(e.getMessage()!=null){
                        ToolUtil.postErrorLog(TAG,"showAccountCenter Exception:"+e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Parsing happens inside the UI-thread runnable. A missing "roleLevel", "roleName" or
     * "gameZone" raises JSONException, which is logged, and the helper is not opened.
     */
    public static void showHelper(String jsonParams) {
        Log.d(TAG, "showHelper: jsonParams = " + jsonParams);
        ToolUtil.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonParam = new JSONObject(jsonParams);
                    String roleLevel = jsonParam.getString("roleLevel");
                    String roleName = jsonParam.getString("roleName");
                    String gameZone = jsonParam.getString("gameZone");
                    PritatixSDK.getInstance().helper(roleLevel, roleName, gameZone, sCallback);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(e.getMessage()!=null){
                        ToolUtil.postErrorLog(TAG,"showHelper JSONException:"+e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * The three role fields are read only to check that they exist: if any is missing,
     * JSONException skips the start call. The SDK receives the original jsonParams string
     * unchanged, with no result callback.
     */
    public static void showMicroCommunity(String jsonParams) {
        Log.d(TAG, "showMicroCommunity: jsonParams = " + jsonParams);
        ToolUtil.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonParam = new JSONObject(jsonParams);
                    String roleLevel = jsonParam.getString("roleLevel");
                    String roleName = jsonParam.getString("roleName");
                    String gameZone = jsonParam.getString("gameZone");
                    PritatixSDK.getInstance().start("MicroCommunity", null, jsonParams);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(e.getMessage()!=null){
                        ToolUtil.postErrorLog(TAG,"showMicroCommunity JSONException:"+e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Same UI-thread and error-log pattern as login, calling the SDK's switchAccount with the
     * shared callback.
     */
    public static void switchAccount() {
        Log.d(TAG, "switchAccount");
        ToolUtil.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PritatixSDK.getInstance().switchAccount(sCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                    if(e.getMessage()!=null){
                        ToolUtil.postErrorLog(TAG,"switchAccount Exception:"+e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Same UI-thread and error-log pattern as login, calling the SDK's activate with the shared
     * callback.
     */
    public static void activateAccount() {
        Log.d(TAG, "activateAccount");
        ToolUtil.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PritatixSDK.getInstance().activate(sCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                    if(e.getMessage()!=null){
                        ToolUtil.postErrorLog(TAG,"activateAccount Exception:"+e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Like getMedia, reads an SDK property synchronously on the caller's thread and returns it as
     * the SDK gives it.
     */
    public static String getChannelType() {
        return PritatixSDK.getInstance().getPropertiesValue("channelType");
    }

    public static String getMedia() {
        return PritatixSDK.getInstance().getPropertiesValue("media");
    }

    /**
     * The three report methods pass the Lua JSON string to the SDK unparsed, leaving its format to
     * the SDK. Each posts to the UI thread and logs exceptions the way login does.
     */
    public static void loginReport(String jsonParams) {
        Log.d(TAG, "loginReport:jsonParams = " + jsonParams);
        ToolUtil.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PritatixSDK.getInstance().loginReport(jsonParams,sCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                    if(e.getMessage()!=null){
                        ToolUtil.postErrorLog(TAG,"loginReport Exception:"+e.getMessage());
                    }
                }
            }
        });

    }

    public static void createRoleReport(String jsonParams) {
        Log.d(TAG, "createRoleReport:jsonParams = " + jsonParams);
        ToolUtil.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PritatixSDK.getInstance().createRoleReport(jsonParams,sCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                    if(e.getMessage()!=null){
                        ToolUtil.postErrorLog(TAG,"createRoleReport Exception:"+e.getMessage());
                    }
                }
            }
        });

    }

    public static  void levelUpReport(String jsonParams) {
        Log.d(TAG, "levelUpReport:jsonParams = " + jsonParams);
        ToolUtil.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PritatixSDK.getInstance().levelUpReport(jsonParams,sCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                    if(e.getMessage()!=null){
                        ToolUtil.postErrorLog(TAG,"levelUpReport Exception:"+e.getMessage());
                    }
                }
            }
        });

    }

    /**
     * Runs on the caller's thread and returns CookieUtil's result directly, with no UI-thread hop.
     */
    public static String encryptMobileCookie(String cookie, String time) {
        Log.d(TAG, "encryptMobileCodeCookie");
        return CookieUtil.encryptMobileCookie(cookie, time);
    }

    /**
     * Returns before payment starts. The pay request JSON goes to the SDK unparsed, with the
     * shared callback, on the UI thread.
     */
    public  static void pay(String jsonParams) {
        Log.d(TAG, "pay: jsonParams = " + jsonParams);
        ToolUtil.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PritatixSDK.getInstance().pay(jsonParams,sCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                    if(e.getMessage()!=null){
                        ToolUtil.postErrorLog(TAG,"pay Exception:"+e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Forwards the JSON string unparsed on the UI thread, with no result callback.
     */
    public static void showWebView(final String jsonParam) {
        Log.d(TAG,"showWebView:jsonParam = " + jsonParam);
        ToolUtil.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().showWebView(jsonParam);
            }
        });
    }

    /**
     * An instance method like init, unlike most calls here. It posts the SDK's quit to the UI
     * thread with the shared callback and logs exceptions like login.
     */
    public void exitSystem() {
        Log.d(TAG, "exitSystem");
        ToolUtil.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The quit result comes back through sCallback.quitCallBack as
                    // onPritaTixQuitCallback.
                    PritatixSDK.getInstance().quit(sCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                    if(e.getMessage()!=null){
                        ToolUtil.postErrorLog(TAG,"exitSystem Exception:"+e.getMessage());
                    }
                }
            }
        });
    }

    public void purchase(Map<String, String> params) {
        //do nothing
    }

    public void onServerRechargeOk(String playerID, String productID, Integer extraData) {
        //do nothing
    }

    /**
     * Both device-info getters call the SDK synchronously on the caller's thread;
     * getDeviceInfoByType passes the type string through to the SDK's overload.
     */
    public static String getDeviceInfo() {
        return PritatixSDK.getInstance().getDeviceInfo();
    }

    public static String getDeviceInfoByType(String type) {
        return PritatixSDK.getInstance().getDeviceInfo(type);
    }

    /**
     * Only the "MicroCommunity" plugin's result reaches Lua. Its red-point callback is first sent
     * "0" on the caller's thread, before the plugin starts, and then gets the SDK result. Every
     * other plugin name starts with a callback that ignores its result.
     */
    public static void startPlug(final String plugName,final String param) {
        Log.d(TAG, "startPlug:plugName = " + plugName);

        if (plugName.equals("MicroCommunity")) {
            ToolUtil.callLuaCallBack("microCommunityRedPointCallBack", "0");
            ToolUtil.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PritatixSDK.getInstance().start(plugName, new Callable<Object>() {
                        @Override
                        public void call(final Object result) {
                            Log.d(TAG, "startPlug result:" + result);
                            // The result is cast to String, so the SDK must hand this plugin a
                            // String or null.
                            ToolUtil.callLuaCallBack("microCommunityRedPointCallBack", (String) result);
                        }
                    }, param);
                }
            });
        } else {
            ToolUtil.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PritatixSDK.getInstance().start(plugName, new Callable<Object>() {
                        @Override
                        public void call(final Object result) {
                        }
                    }, param);
                }
            });
        }
    }

    /**
     * Starts an ad plugin on the UI thread and maps the numeric "code" in the result JSON to Lua
     * events: 2 reward, 3 play start, 4 click, 5 closed. Codes 1 and 7 pass silently, while 6, 10,
     * 12 and any other value count as failures. A result with no "code" key is only logged.
     * Example: {"code":9} sets errorTip to "Result code is wrong" and sends the raw result to
     * onPritaTixAdPlayFailed.
     */
    public static void startPlugAd(final String plugName,final String param) {
        Log.d(TAG, "startPlug:plugName = " + plugName);

        ToolUtil.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().start(plugName, new Callable<Object>() {
                    @Override
                    public void call(final Object result) {
                        try{
                            Log.d(TAG,"startPlug result:"+result);
                            JSONObject resultJson = new JSONObject((String)result);
                            if(resultJson.has("code")){
                                int code = resultJson.getInt("code");
                                String errorTip = "";
                                Boolean isError = false;

                                // For a reward, Lua is told first, then "data" is read and
                                // reported through the SDK's ReportAdEventLog plugin. If "data" is
                                // missing, the JSONException comes after the reward callback and
                                // skips only the report.
                                if(code == 2){
                                    ToolUtil.callLuaCallBack("onPritaTixAdReward", (String)result);
                                    String data = resultJson.getString("data");
                                    PritatixSDK.getInstance().start("ReportAdEventLog", null, data);
                                }else if(code == 3){
                                    ToolUtil.callLuaCallBack("onPritaTixAdPlayStart", (String)result);
                                }else if(code == 4){
                                    ToolUtil.callLuaCallBack("onPritaTixAdPlayClicked", (String)result);
                                }else if(code == 5){
                                    ToolUtil.callLuaCallBack("onPritaTixAdClosed", (String)result);
                                }else if(code == 12){
                                    errorTip ="Ad display failed";
                                    isError = true;
                                }else if(code == 6){
                                    errorTip ="Ad Error";
                                    isError = true;
                                }else if(code == 10){
                                    errorTip ="Ad plugin not intergrated";
                                    isError = true;
                                }else if(code != 1 && code != 7){
                                    errorTip ="Result code is wrong";
                                    isError = true;
                                }

                                // Every failure sends the raw SDK result to onPritaTixAdPlayFailed.
                                // errorTip only reaches the log, never Lua.
                                if(isError){
                                    Log.d(TAG,"PritaTix ad play is failed, reason ： " + errorTip);
                                    ToolUtil.callLuaCallBack("onPritaTixAdPlayFailed", (String)result);
                                }
                            }else{
                                Log.d(TAG,"PritaTix ad play is exception ： " + result);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                            if(e.getMessage()!=null){
                                ToolUtil.postErrorLog(TAG,"PritaTix ad Exception: "+e.getMessage());
                            }
                        }

                    }
                }, param);
            }
        });
    }

    /**
     * Shows the SDK's permission tip and reports one permission to Lua: the first agreed
     * permission with result "1" if any was agreed, otherwise the first refused one with "0".
     * Example: AGREE empty and DISAGREE [p] sends {"result":"0","permission":p}. A null or empty
     * map, or two empty arrays, send nothing.
     */
    public static void showPermissionTip(final String param){
        Log.d(TAG, "showPermissionTip:param = " + param);
        ToolUtil.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                PritatixSDK.getInstance().start("ShowPermissionTip", new Callable<Map<String, String[]>>() {

                    @Override
                    public void call(Map<String, String[]> permissionMap) {
                        try{
                            if (permissionMap != null && permissionMap.size() > 0) {
                                String[] agreepers = permissionMap.get("AGREE");
                                String disagreepers[] = permissionMap.get("DISAGREE");
                                JSONObject jsonObject = new JSONObject();
                                // Both arrays are dereferenced here, so the map must hold both the
                                // "AGREE" and "DISAGREE" keys. A missing key throws
                                // NullPointerException, which the catch below logs, and Lua hears
                                // nothing.
                                Log.d(TAG, "ShowPermissionTip: agreepers length = " +agreepers.length);
                                Log.d(TAG, "ShowPermissionTip: disagreepers length = " +disagreepers.length);

                                if(agreepers.length > 0) {
                                    jsonObject.put("result", "1");
                                    jsonObject.put("permission", agreepers[0]);
                                    ToolUtil.callLuaCallBack("onPermissionTipResult", jsonObject.toString());
                                } else if (disagreepers.length > 0) {
                                    jsonObject.put("result", "0");
                                    jsonObject.put("permission", disagreepers[0]);
                                    ToolUtil.callLuaCallBack("onPermissionTipResult", jsonObject.toString());
                                }
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                            if(e.getMessage()!=null){
                                ToolUtil.postErrorLog(TAG,"ShowPermissionTip callback Exception: "+e.getMessage());
                            }
                        }
                    }
                }, param);
            }
        });
    }

    /**
     * Each guarded lifecycle forward does nothing until init has set sInited; after that it calls
     * the SDK directly on the caller's thread.
     */
    public void onResume() {
        if (!sInited) {
            return;
        }
        PritatixSDK.getInstance().onResume();
    }

    public void onStart() {
        if (!sInited) {
            return;
        }
        PritatixSDK.getInstance().onStart();
    }

    public void onStop() {
        if (!sInited) {
            return;
        }
        PritatixSDK.getInstance().onStop();
    }

    public void onPause() {
        if (!sInited) {
            return;
        }
        PritatixSDK.getInstance().onPause();
    }

    public void onDestroy() {
        if (!sInited) {
            return;
        }
        PritatixSDK.getInstance().onDestroy();
    }

    public void onNewIntent(Intent newIntent) {
        if (!sInited) {
            return;
        }
        PritatixSDK.getInstance().onNewIntent(newIntent);
    }

    /**
     * Forwards without checking sInited, so a result that arrives before init still goes to
     * getInstance().
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PritatixSDK.getInstance().onActivityResult(requestCode,resultCode,data);
    }

    /**
     * Like onActivityResult, forwards the arrays unchanged without checking sInited.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PritatixSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
