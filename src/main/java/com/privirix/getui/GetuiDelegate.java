/*
 * Connects the host app to the Getui push SDK through the PushManager singleton. init stores the
 * activity and its application context, initializes the SDK with MyPushService and registers
 * MyIntentService to receive events. The static alias, tag, version, client-id and push on/off
 * methods all pass the stored sContext, so they depend on init having run first. Alias and tag
 * results are only logged, never returned. The permission-result handler only warns, and the
 * lifecycle hooks are empty.
 */
package com.privirix.getui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;
import com.privirix.sdk.QCPermissionHelper;
import com.privirix.sdk.QCPermissionStatus;

public class GetuiDelegate {

    private static final String TAG = "GetuiDelegate";

    private static Activity sActivity = null;
    private static Context sContext = null;

    /**
     * onRequestPermissionsResult reacts only to results carrying this code.
     */
    private final int PERMISSION_REQUEST_CODE = 1234;
    // 初始化 SDK ，尽量放在 Applicaion （或主Activity）的 onCreate() 函数内
    public void init(Activity activity,Boolean debug) {

        sActivity = activity;
        sContext  = sActivity.getApplicationContext();
        PushManager.getInstance().initialize(sContext, MyPushService.class);

        PushManager.getInstance().registerPushIntentService(sContext, MyIntentService.class);

        Log.d(TAG , "getui sdk init over." );
    }

    private QCPermissionStatus getPermissionStatus(String permission){
        // This uses the activity stored by init, so it needs init first.
        return QCPermissionHelper.getInstance().getPermissionStatus(sActivity, permission);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // A warning is logged when either of two results, or a single result, is not granted;
            // for example {GRANTED, DENIED} warns. Arrays of length 0 or more than 2 never warn.
            if ((grantResults.length == 2 && (grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED)) ||
                    (grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                Log.e(TAG, "We highly recommend that you need to grant the special permissions before initializing the SDK, otherwise some "
                        + "functions will not work");
            }
        }
    }

    public static  void  bindAlias(String alias){
        Log.d(TAG, "bindAlias:alias = " + alias);
        // The boolean result only chooses the log message; callers get nothing back.
        boolean ret = PushManager.getInstance().bindAlias(sContext,alias);
        if(ret == false) {
            Log.w(TAG, "bindAlias fail");
        }else{
            Log.d(TAG, "bindAlias ok");
        }
    }

    public static  void  unBindAlias(String alias){
        Log.d(TAG, "unBindAlias:alias = " + alias);
        // As with bindAlias, the result only affects logging.
        boolean ret = PushManager.getInstance().unBindAlias(sContext, alias, false) ;
        if(ret == false) {
            Log.w(TAG, "unBindAlias fail");
        }else{
            Log.d(TAG, "unBindAlias ok");
        }
    }


    public static String  getVersion(){
        return PushManager.getInstance().getVersion(sContext);
    }

    public static String  getClientId()
    {
        String ret = PushManager.getInstance().getClientid(sContext);
        // A null client id is mapped to "", so callers always get a non-null string.
        if(ret == null){
            ret = "";
        }
        return ret;
    }

    public static void  turnOnPush(){
        Log.d(TAG, "turnOnPush");
        PushManager.getInstance().turnOnPush(sContext);
    }

    public static void  turnOffPush(){
        Log.d(TAG, "turnOffPush");
        PushManager.getInstance().turnOffPush(sContext);
    }

    public static boolean  isPushTurnedOn(){
        return PushManager.getInstance().isPushTurnedOn(sContext);
    }

    public static  void  setTag(String tags){
        Log.d(TAG, "setTag:tags = " + tags);

        // tags are separated by '|'; the timestamp serves as the serial number
        String [] list = tags.split("\\|");
        Tag [] lstTag = new Tag[list.length];
        for(int i=0; i<list.length; i++) {
            Tag tag = new Tag();
            tag.setName(list[i]);
            lstTag[i] = tag;
        }
        int ret = PushManager.getInstance().setTag(sContext,lstTag,"" + System.currentTimeMillis());
        // This default hint remains for any return code not listed below; whichever hint is chosen
        // is only logged.
        String hint = "设置标签失败,未知异常";
        switch (ret) {
            case 0:
                hint = "设置标签成功";
                break;

            case 20001:
                hint = "设置标签失败, tag数量过大, 最大不能超过200个";
                break;

            case 20002:
                hint = "设置标签失败, 频率过快, 两次间隔应大于1s";
                break;

            case 20003:
                hint = "设置标签失败, 标签重复";
                break;

            case 20004:
                hint = "设置标签失败, 服务未初始化成功";
                break;

            case 20005:
                hint = "设置标签失败, 未知异常";
                break;

            case 20006:
                hint = "设置标签失败, tag 为空";
                break;

            case 20008:
                hint = "还未登陆成功";
                break;

            case 20009:
                hint = "该应用已经在黑名单中,请联系售后支持!";
                break;

            case 20010:
                hint = "已存 tag 超过限制" ;
                break;
            default:
                break;
        }
        Log.d(TAG , hint );

    }

    /**
     * These lifecycle hooks are empty.
     */
    public void onDestroy() {
    }

    public void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {

    }

    public void onStop() {


    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onStart() {
    }
}
