/*
 * Builds request bodies for the SDK's login, account, verification-code, device, guardian and
 * real-name calls, then hands each one to a shared request helper so screens never assemble these
 * bodies themselves. Most methods fill a fresh HashMap with game and channel values from
 * SdkConfigManager, session fields from a UserBean, and device and version fields. They then post
 * it to a configured base URL (login, account or help) plus a path constant declared here. The
 * class keeps no per-request state, and its single instance is reached through getInstance.
 * authLogin, toggleShowAuthLogin and getNotice skip the helper and post through HttpUtilsNew
 * directly; the first two AES-decrypt the response data and report failures through callFail or a
 * boolean callback. The status and type constants let callers read and build the server's codes.
 */
package com.pritatix.sdk.channel.pritatix.model;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.constant.ResId;
import com.pritatix.sdk.http.BaseHttpRequest;
import com.pritatix.sdk.util.AesUtil;
import com.pritatix.sdk.util.ApkUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.DesUtil;
import com.pritatix.sdk.util.HttpUtilsNew;
import com.pritatix.sdk.util.PhoneUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ProgressUtil;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.ResUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 通用请求类
 */
public class CommonHttpService{

    /**
     * The JVM initializes Holder only on first access here, so the single instance is created
     * lazily and every caller receives that same object without explicit locking.
     */
    public static CommonHttpService getInstance(){
        return CommonHttpService.Holder.INSTANCE;
    }

    /**
     * Holding INSTANCE in a nested class delays construction until getInstance is first called,
     * because the nested class's static initializer runs only then and only once.
     */
    private static class Holder {
        private static final CommonHttpService INSTANCE =  new CommonHttpService();
    }

    /** 扫码登录接口路径（AES加密） */
    public static final String AUTH_LOGIN_URL = "";
    public static final String TAP_LOGIN_URL_ENCRYPT = "/sdk/v3-3/taptap_login.do";

    /**
     * Unlike the other path constants, this one is appended to the help base URL (getHelpUrl) in
     * sendParentPhoneCode, not to the login or account base.
     */
    public static final String PARENT_SEND_PHONE_CODE_URL ="/sdk/accompany/phone_code.do";

    /**
     * Appended to the account base URL by resetPwdByPhone, whose body carries a DES-encrypted
     * password.
     */
    private static final String RESET_PWD_BY_PHONE_URL = "/aes/user/modify_pwd";

    public static final String SHOW_AUTH_LOGIN_URL = "";
    /** 使用手机号和短信验证码登录 */
    private static final String PHONE_CODE_LOGIN_URL = "/sdk/v3-3/code_login.do";

    /** 使用手机号和短信验证码登录 - 用于调用新的登录接口*/
    private static final String PHONE_CODE_LOGIN_V2_URL = "/sdk/v3-3/code_login_v2.do";
    /** 登录支持会话验证 */
    private static final String CHECK_LOGIN_URL ="/sdk/v3-3/check_login.do" ;
    /** 登录支持强制验证 */
    public static final String LOGIN_CHECK_FORCE_URL ="/sdk/v3-3/check_force.do" ;
    /** 用户名密码登录 */
    private static final String USERNAME_PWD_LOGIN_URL = "/sdk/v3-3/pwd_login.do";
    /** 抖音云游戏登录 */
    public static final String POST_DOUYIN_CLOUD_GAME_LOGIN_URL = "/sdk/v3-3/douyin_cloud_login.do";
    /** 发送短信验证码 */
    public static final String SEND_CODE_URL = "/aes/message/send_phone_code";
    public static final String SMS_TYPE_MT = "mt";
    public static final String SMS_TYPE_MO = "mo";
    /**
     * These are values for a send-code request's "type" field. Inside this class only
     * PARENT_GUARD_SEND_CODE and DEVICE_DEL_SET_SEND_CODE are ever put into a map; the other type
     * strings are not referenced by any method of this class.
     */
    public static final String VERIFY_CODE_SEND_CODE = "CHECK_FORCE";
    public static final String BIND_ACCOUNT_SEND_CODE = "BIND";
    public static final String MODIFY_PWD_SEND_CODE = "PWD_BACK";
    /** 发送短信上行验证码 */
    public static final String SEND_BIND_PHONE_CODE_URL = "/aes/message/send_bind_phone_login_code";
    /** 获取手机绑定状态 */
    private static final String GET_PHONE_BIND_STATUS_URL = "/sdk/v3/phone/get_bind_status";
    /** 绑定手机号 */
    private static final String BIND_PHONE_URL = "/aes/phone/bind";
    /** 实名认证 */
    private static final String BIND_IDENTITY_URL = "/aes/force/bind_identity";
    /** 获取sdk公告 */
    public static final String GET_SDK_NOTICE_URL = "/sdk_v3/get_notice.do";
    /** 填写监护人信息接口地址 */
    public static final String COMMIT_PARENT_INFO_URL = "/aes/force/add_guarder";
    /** taptap 帐号绑定平台帐号 */
    public static final String TAP_ACCOUNT_BIND_PRITATIX_URL = "/sdk/taptap_bind_v2.do";
    /** 第三方帐号绑定平台帐号 */
    private static final String OTHER_ACCOUNT_BIND_PRITATIX_URL = "/sdk/taptap_bind.do";
    /** 强制验证码 */
    public static final String VERIFY_PHONE_CODE_SEND_CODE = "CHECK_FORCE_WITHOUT_PHONE";
    /** 设置帐号密码 */
    private static final String SET_PWD_URL = "/aes/user/set_pwd";
    /** tap绑定手机发送验证码 */
    public static final String TAP_BIND_PHONE_SEND_CODE_URL = "/aes/message/send_bind_phone_taptap";
    /** 解除指定设备的登录授权 */
    public static final String CANCEL_LOGIN_AUTH = "/aes/user/my_device_del";
    /**
     * Device-list path used by getLoginDeviceList. Like CANCEL_LOGIN_AUTH and
     * SEND_DEVICE_MANAGE_CODE, it is appended to the account base URL.
     */
    public static final String GET_LOGIN_DEVICE_LIST = "/aes/user/my_login_device";
    /**发送设备管理验证码*/
    public static final String SEND_DEVICE_MANAGE_CODE = "/aes/message/send_device_manage_code";
    /** 监护人申请 短信验证码类型 */
    public static final String PARENT_GUARD_SEND_CODE ="PARENTS_ACCOMPANY_APPLY";
    /** 取消帐号注销 */
    public static final String CANCEL_ACCOUNT_DESTROY = "/aes/force/cancel_destroy";
    /** 强制认证激活 */
    public static final String FORCE_ACTIVATE_CODE = "/aes/force/activate";

    /**
     * 发送设备管理验证码类型
     */
    public static final String DEVICE_DEL_SET_SEND_CODE = "DEVICE_DEL_SET";

    /**
     * taptap授权绑定 发送短信验证码类型
     */
    public static final String TAPTAP_BIND_SEND_CODE = "TAPTAP_BIND";

    /**
     * 登录短信验证码
     */
    public static final String LOGIN_MT_SEND_CODE = "LOGIN_MT";

    public static final String LOGIN_VERIFY_SEND_CODE = "LOGIN_VERIFY";

    /***********************************************************************************************
     * 强制认证相关
     */

    /**
     * 强制认证验证码校验接口
     */
    public static final String FORCE_VERIFY_CODE = "/aes/force/verify_code";

    /** 未成年人需要填写监护人信息 */
    public static final int NEED_FILL_PARENT_INFO = 22003;
    /** 账号已注销*/
    public static final int STATUS_ACCOUNT_DESTROY = 22002;
    /** 需要填写身份证信息 */
    public static final int STATUS_NEED_ID_CARD = 22001;
    /** 未激活 */
    public static final int STATUS_NEED_ACTIVATE = 22004;
    /** 0：登录成功 */
    public static final int NEW_STATUS_SUCCESS = 0;
    /** 帐号登录失效，需要重新登录 */
    public static final int STATUS_GO_LOGIN_PAGE_10005 = 10005;
    /** 帐号登录失效，需要重新登录 */
    public static final int STATUS_GO_LOGIN_PAGE = 10004;
    /** 密码错误 */
    public static final int STATUS_PWD_ERROR = 10001;
    /** IP频繁限制 */
    public static final int STATUS_IP_LIMIT = 70005;

    /** 弹出窗口 */
    public static final int STATUS_SHOW_WINDOW = 31001;


    /** 禁止未成年登录 */
    public static final int STATUS_NOT_ADULT_LOGIN = 20025;

    /** 强制验证：未绑定 */
    public static final int STATUS_FORCE_VERIFY_UNBIND = 21002;

    /** 强制验证：已绑定 */
    public static final int STATUS_FORCE_VERIFY_BIND = 21001;

    /** 密码登录强制验证：已绑定 */
    public static final int STATUS_PWD_FORCE_VERIFY_BIND = 21003;


    /** 请求成功 */
    public static final String STATUS_SUCCESS = "0";
    /** 解除登录授权需要验证码 */
    public static final int STATUS_CANCEL_AUTH_NEED_CODE = 20020;

    /** 需要短信验证码登录 */
    public static final int STATUS_LOGIN_MT = 70023;

    /***********************************************************************************************
     * 用户名密码登录
     *
     * @param activity
     * @param callable
     */
    public void userNamePwdLogin(Activity activity,UserBean userBean, Callable<BaseBean> callable) {
        // Every request in this class that carries an "os" field fixes it at 1, sent as the string
        // "1".
        int os=1;
        Map map = new HashMap();
        map.put("username", userBean.getUsername());
        // The password goes into the body exactly as getUserpwd returns it. Unlike setPwd and
        // resetPwdByPhone, this method applies no DesUtil step itself.
        map.put("password", userBean.getUserpwd());
        map.put("game", SdkConfigManager.getInstance().getGame());
        map.put("channelNo", SdkConfigManager.getInstance().getChannelNo());
        map.put("media", PropertiesUtil.getPropertiesValue("media"));
        map.put("os", os + "");
        // The serial here comes from getUniqueSerial. The two bind methods read
        // getSerialno(activity) instead, and authLogin reads the no-argument getSerialno.
        map.put("serial", PhoneUtil.getUniqueSerial(activity));
        map.put("versionCode", ApkUtil.getVersionCode(activity));
        map.put("versionName", ApkUtil.getVersionName(activity));

        // The full URL is the configured login base plus the path constant. Delivering a result to
        // callable is left entirely to loginRequest, since this method adds no callback wrapper of
        // its own.
        BaseHttpRequest.getInstance().loginRequest(activity, true, SdkConfigManager.getInstance().getLoginUrl() + USERNAME_PWD_LOGIN_URL, map, callable);
    }

    /***********************************************************************************************
     * 检测账号登录接口
     *
     * @param activity
     * @param callable
     */
    public void checkLogin(Activity activity,UserBean userBean, Callable<BaseBean> callable) {
        // A session check that sends the sid and token held in the UserBean instead of a password.
        // A null userBean throws NullPointerException at getUsername before any request is made.
        int os=1;
        Map map = new HashMap();
        map.put("username", userBean.getUsername());
        map.put("sid", userBean.getSid());
        map.put("token", userBean.getToken());
        map.put("game", SdkConfigManager.getInstance().getGame());
        map.put("channelNo", SdkConfigManager.getInstance().getChannelNo());
        map.put("media", PropertiesUtil.getPropertiesValue("media"));
        map.put("os", os + "");
        map.put("serial", PhoneUtil.getUniqueSerial(activity));
        map.put("versionCode", ApkUtil.getVersionCode(activity));

        map.put("versionName", ApkUtil.getVersionName(activity));

        BaseHttpRequest.getInstance().loginRequest(activity, true, SdkConfigManager.getInstance().getLoginUrl() + CHECK_LOGIN_URL, map, callable);
    }

    /***********************************************************************************************
     * 使用手机号和短信验证码登录
     * @param activity
     * @param phone
     * @param code
     * @param callable
     */
    public void phoneCodeLogin(Activity activity, String phone, String code, String loginLocation, Callable callable) {
        // The phone number is sent under the "phone" key and loginLocation under "type", posted to
        // PHONE_CODE_LOGIN_URL.
        int os=1;
        String media = PropertiesUtil.getPropertiesValue("media");
        Map map = new HashMap();
        map.put("phone", phone);
        map.put("code", code);
        map.put("game", SdkConfigManager.getInstance().getGame());
        map.put("channelNo", SdkConfigManager.getInstance().getChannelNo());
        map.put("media", media);
        map.put("serial", PhoneUtil.getUniqueSerial(activity));
        map.put("os", os + "");
        map.put("type", loginLocation);
        map.put("versionCode", ApkUtil.getVersionCode(activity));

        map.put("versionName", ApkUtil.getVersionName(activity));

        BaseHttpRequest.getInstance().loginRequest(activity, true, SdkConfigManager.getInstance().getLoginUrl() + PHONE_CODE_LOGIN_URL, map, callable);
    }

    /***********************************************************************************************
     * 使用手机号和短信验证码登录
     * @param activity
     * @param phone
     * @param code
     * @param callable
     */
    public void newPhoneCodeLogin(Activity activity, String phone, String code, String loginLocation, Callable callable) {
        // Takes the same inputs as phoneCodeLogin. The body differs only in that the phone number
        // is sent under the "username" key, and the request goes to PHONE_CODE_LOGIN_V2_URL.
        int os=1;
        String media = PropertiesUtil.getPropertiesValue("media");
        Map map = new HashMap();
        map.put("username", phone);
        map.put("code", code);
        map.put("game", SdkConfigManager.getInstance().getGame());
        map.put("channelNo", SdkConfigManager.getInstance().getChannelNo());
        map.put("media", media);
        map.put("serial", PhoneUtil.getUniqueSerial(activity));
        map.put("os", os + "");
        map.put("type", loginLocation);
        map.put("versionCode", ApkUtil.getVersionCode(activity));

        map.put("versionName", ApkUtil.getVersionName(activity));

        BaseHttpRequest.getInstance().loginRequest(activity, true, SdkConfigManager.getInstance().getLoginUrl() + PHONE_CODE_LOGIN_V2_URL, map, callable);
    }

    /***********************************************************************************************
     * 一键登录校验
     *
     * @param activity
     * @param callable
     */
    public void verifyOneClickLogin(Activity activity, String url, Map extraParams, Callable callable) {
        // The caller supplies the complete URL, and no base is prepended. Any provider-specific
        // fields arrive in extraParams.
        int os=1;
        Map map = new HashMap();
        // extraParams is copied first, so the fixed SDK fields put afterwards overwrite any
        // same-named keys it holds; for example, an extraParams entry "os"="2" ends up as "1". A
        // null extraParams yields a body with only the fixed fields, and the caller's map itself
        // is not modified.
        if (extraParams != null) {
            map.putAll(extraParams);
        }
        map.put("game", SdkConfigManager.getInstance().getGame());
        map.put("channelNo", SdkConfigManager.getInstance().getChannelNo());
        map.put("os", os + "");
        map.put("serial", PhoneUtil.getUniqueSerial(activity));
        map.put("versionCode", ApkUtil.getVersionCode(activity));

        map.put("versionName", ApkUtil.getVersionName(activity));

        map.put("media", PropertiesUtil.getPropertiesValue("media"));
        // Only this request adds the host app's package name to the body.
        map.put("packageName", activity.getPackageName());

        BaseHttpRequest.getInstance().loginRequest(activity, true, url, map, callable);
    }
    /***********************************************************************************************
     * 登录强制认证检测
     *
     * @param activity
     * @param callable
     */
    public void checkForceLogin(Activity activity,UserBean userBean, Callable callable) {
        // All the work, including reading userBean, sits inside the try. If building the body
        // throws (for instance because userBean is null), the stack trace is printed and callable
        // is never invoked, so the caller gets no response on that path.
        try {
            int os=1;
            Map map = new HashMap();
            map.put("game", SdkConfigManager.getInstance().getGame());
            map.put("channelNo", SdkConfigManager.getInstance().getChannelNo());
            map.put("username", userBean.getUsername());
            map.put("sid", userBean.getSid());
            map.put("loginAccess", userBean.getLoginAccess());
            map.put("serial", PhoneUtil.getUniqueSerial(activity));
            map.put("os", os + "");
            map.put("versionCode", ApkUtil.getVersionCode(activity));

            map.put("versionName", ApkUtil.getVersionName(activity));

            BaseHttpRequest.getInstance().loginRequest(activity, true, SdkConfigManager.getInstance().getLoginUrl() + LOGIN_CHECK_FORCE_URL, map, callable);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /***********************************************************************************************
     * 第三方帐号绑定平台帐号
     * @param activity
     * @param phone
     * @param verifyCode
     * @param verifyType
     * @param callable
     */
    public void otherAccountBindPhone(Activity activity, String ltUnionid,String phone, String verifyCode, String verifyType, Callable<BaseBean> callable) {
        // Builds the same body as tapBindLtAccount: the union id, phone and code identify the
        // binding, and verifyType is sent as "type". The two methods differ only in the path
        // constant and in the debug log that tapBindLtAccount writes before sending.
        int os=1;
        Map map = new HashMap();
        map.put("unionId", ltUnionid);
        map.put("phone", phone);
        map.put("code", verifyCode);

        map.put("type", verifyType);
        map.put("game", SdkConfigManager.getInstance().getGame());
        map.put("channelNo", SdkConfigManager.getInstance().getChannelNo());
        map.put("serial", PhoneUtil.getSerialno(activity));
        map.put("os", os + "");
        map.put("versionCode", ApkUtil.getVersionCode(activity));

        map.put("versionName", ApkUtil.getVersionName(activity));

        BaseHttpRequest.getInstance().loginRequest(activity, true, SdkConfigManager.getInstance().getLoginUrl() + OTHER_ACCOUNT_BIND_PRITATIX_URL, map, callable);
    }

    /***********************************************************************************************
     * taptap用户 绑定平台帐号
     * @param activity
     * @param ltUnionid
     * @param phone
     * @param verifyCode
     * @param verifyType
     * @param callable
     */
    public void tapBindLtAccount(Activity activity, String ltUnionid,String phone, String verifyCode, String verifyType, Callable<BaseBean> callable) {
        int os=1;
        Map map = new HashMap();
        map.put("unionId", ltUnionid);
        map.put("phone", phone);
        map.put("code", verifyCode);
        map.put("type", verifyType);
        map.put("game", SdkConfigManager.getInstance().getGame());
        map.put("channelNo", SdkConfigManager.getInstance().getChannelNo());
        map.put("serial", PhoneUtil.getSerialno(activity));
        map.put("os", os + "");
        map.put("versionCode", ApkUtil.getVersionCode(activity));

        map.put("versionName", ApkUtil.getVersionName(activity));
        // The debug log prints the whole body, including the verification code, before the request
        // is sent.
        BaseUtil.i("短信上行绑定tap", "请求前参数》" + map);
        BaseHttpRequest.getInstance().loginRequest(activity, true, SdkConfigManager.getInstance().getLoginUrl() + TAP_ACCOUNT_BIND_PRITATIX_URL, map, callable);
    }

    /**
     * 抖音云游戏登录
     * @param map
     * @param callable
     */
    public void doDouyinCloudGameLogin(Activity activity,Map<String, Object> map, Callable<BaseBean> callable){
        // The caller-built map is posted unchanged. Unlike the other login calls, no game,
        // channel, device or version fields are added here.
        BaseHttpRequest.getInstance().loginRequest(activity, true, SdkConfigManager.getInstance().getLoginUrl() + POST_DOUYIN_CLOUD_GAME_LOGIN_URL, map, callable);
    }
    /***********************************************************************************************
     * 发送短信验证码
     * @param map
     * @param callable
     */
    public  void sendPhoneMtCode(Activity activity, Map<String, Object> map, Callable<BaseBean> callable){
        // The URL is computed once and kept final, so the request and both analytics reports use
        // the identical string.
        final String url = SdkConfigManager.getInstance().getAccountUrl() + SEND_CODE_URL;
        try {
            // "game" is written into the caller's own map. The try only prints failures (an
            // unmodifiable map, for example), and the request is still sent afterwards.
            map.put("game", SdkConfigManager.getInstance().getGame());
        }catch (Exception e){
            e.printStackTrace();
        }
        // The "start" report is sent before the request and carries no response text. It shares
        // url and map with the later "end" report, so both describe the same request.
        ShushuLogHelper.getInstance().sendBindPhoneCodeReport(activity, url, map, "start", null);
        // The caller's callback is wrapped so that an "end" report can follow it.
        BaseHttpRequest.getInstance().memberRequest(activity, true, url,  map, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean baseBean) {
                callable.call(baseBean);
                // Runs only after callable.call returns, so the caller sees the result first. A
                // null bean is reported with an empty response string rather than null.
                ShushuLogHelper.getInstance().sendBindPhoneCodeReport(activity, url, map, "end", baseBean == null ? "" : baseBean.getOriginalResponse());
            }
        });
    }

    /**
     * 发送短信上行验证码
     * @param map
     * @param callable
     */
    public  void sendBindPhoneMtCode(Activity activity,Map<String, Object> map,Callable<BaseBean> callable){
        // Follows the same start, request, end sequence as sendPhoneMtCode, differing only in the
        // SEND_BIND_PHONE_CODE_URL path.
        final String url = SdkConfigManager.getInstance().getAccountUrl() + SEND_BIND_PHONE_CODE_URL;
        try {
            map.put("game", SdkConfigManager.getInstance().getGame());
        }catch (Exception e){
            e.printStackTrace();
        }
        ShushuLogHelper.getInstance().sendBindPhoneCodeReport(activity, url, map, "start", null);
        BaseHttpRequest.getInstance().memberRequest(activity, true, url, map, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean baseBean) {
                callable.call(baseBean);
                ShushuLogHelper.getInstance().sendBindPhoneCodeReport(activity, url, map, "end", baseBean == null ? "" : baseBean.getOriginalResponse());
            }
        });
    }


    /***********************************************************************************************
     * 发送短信验证码
     * @param activity
     * @param map
     * @param callable
     */
    public void sendPhoneCode(Activity activity, Map map, Callable<BaseBean> callable) {
        // Uses the same endpoint as sendPhoneMtCode but sends no analytics reports. "game" is
        // again written into the caller's map, and a failure to do so is printed without stopping
        // the request.
        try{
            map.put("game", SdkConfigManager.getInstance().getGame());

        }catch (Exception e){
            e.printStackTrace();
        }
        BaseHttpRequest.getInstance().memberRequest(activity, true, SdkConfigManager.getInstance().getAccountUrl() + SEND_CODE_URL, map, callable);
    }
    /***********************************************************************************************
     * 发送tap 短信验证码
     * @param activity
     * @param map
     * @param callable
     */
    public void sendTapBindPhoneCode(Activity activity, Map map, Callable<BaseBean> callable) {
        try{
            map.put("game", SdkConfigManager.getInstance().getGame());
            BaseUtil.i("TapAccountBindPhonePresenter", "请求前参数》" + map);
        }catch (Exception e){
            e.printStackTrace();
        }
        BaseHttpRequest.getInstance().memberRequest(activity, true, SdkConfigManager.getInstance().getAccountUrl() +TAP_BIND_PHONE_SEND_CODE_URL, map, callable);
    }
    /***********************************************************************************************
     * 发送监护人短信验证码
     * @param activity
     * @param phone
     * @param callable
     */
    public void sendParentPhoneCode(Activity activity, String phone, Callable<BaseBean> callable) {
        // The body holds only the phone and the PARENT_GUARD_SEND_CODE type, with no game or
        // channel fields.
        Map map = new HashMap();
        map.put("phone", phone);
        map.put("type",PARENT_GUARD_SEND_CODE);
        BaseHttpRequest.getInstance().memberRequest(activity, true, SdkConfigManager.getInstance().getHelpUrl() + PARENT_SEND_PHONE_CODE_URL, map, callable);
    }
    /***********************************************************************************************
     * 取消帐号注销
     * @param activity
     * @param callable
     */
    public void cancelDestroy(Activity activity,UserBean userBean, Callable<BaseBean> callable) {
        // The try catches errors while building the body, such as a null userBean. In that case
        // only a stack trace is printed and callable is not called.
        try {
            Map map = new HashMap();
            map.put("username", userBean.getUsername());
            map.put("sid", userBean.getSid());
            map.put("game", SdkConfigManager.getInstance().getGame());
            map.put("channelNo", SdkConfigManager.getInstance().getChannelNo());
            map.put("loginAccess", userBean.getLoginAccess());
            // The "type" field carries the UserBean's destroy status value, not one of the
            // send-code type constants.
            map.put("type",userBean.getUserDestroyStatus());
            BaseHttpRequest.getInstance().memberRequest(activity, true, SdkConfigManager.getInstance().getAccountUrl() +CANCEL_ACCOUNT_DESTROY, map, callable);
        }catch(Exception exception){
            exception.printStackTrace();
        }
    }
    /** 解除指定设备的登录授权*/
    public void cancelLoginAuth(Activity activity,UserBean userBean,String targetDeviceNo,String verifyCode, Callable<BaseBean> callable) {
        // The device doing the revoking is identified by getLtDeviceUUID and the device being
        // revoked by targetDeviceNo. verifyCode is sent as "code" exactly as given. Body-building
        // exceptions are printed and end the call without a callback.
        int os=1;
        try {
            Map map = new HashMap();
            map.put("game", SdkConfigManager.getInstance().getGame());
            map.put("channelNo", SdkConfigManager.getInstance().getChannelNo());
            map.put("sid", userBean.getSid());

            map.put("myDeviceId", SdkConfigManager.getInstance().getLtDeviceUUID(activity));
            map.put("targetDeviceId", targetDeviceNo);
            map.put("code", verifyCode);
            map.put("token", userBean.getToken());
            map.put("os","" + os);
            BaseHttpRequest.getInstance().memberRequest(activity, true, SdkConfigManager.getInstance().getAccountUrl() +CANCEL_LOGIN_AUTH, map, callable);
        }catch(Exception exception){
            exception.printStackTrace();
        }
    }
    /** 发送设备管理验证码*/
    public void sendDeviceManageCode(Activity activity, UserBean userBean, Callable<BaseBean> callable) {
        // Requests a code of type DEVICE_DEL_SET_SEND_CODE for the current device, whose
        // getLtDeviceUUID value is sent as "deviceId". cancelLoginAuth takes a code through its
        // verifyCode argument.
        int os=1;
        try {
            Map map = new HashMap();
            map.put("game", SdkConfigManager.getInstance().getGame());
            map.put("channelNo", SdkConfigManager.getInstance().getChannelNo());
            map.put("type",DEVICE_DEL_SET_SEND_CODE);
            map.put("username", userBean.getUsername());
            map.put("sid", userBean.getSid());
            map.put("token", userBean.getToken());
            map.put("deviceId", SdkConfigManager.getInstance().getLtDeviceUUID(activity));
            map.put("os","" + os);

            BaseHttpRequest.getInstance().memberRequest(activity, true, SdkConfigManager.getInstance().getAccountUrl() +SEND_DEVICE_MANAGE_CODE, map, callable);
        }catch(Exception exception){
            exception.printStackTrace();
        }
    }

    /***********************************************************************************************
     * 设置游戏密码
     * @param activity
     * @param password
     * @param code
     * @param callable
     */
    public void setPwd(Activity activity, String userName,String password, String code, String token, Callable<BaseBean> callable) {
        // The password is DES-encrypted with DesUtil before it enters the body, and only the
        // encrypted value is sent.
        String encryptPwd= DesUtil.encrypt(password);
        Map map = new HashMap();
        map.put("username", userName);
        map.put("password",encryptPwd);
        map.put("code", code);
        map.put("token", token);
        BaseHttpRequest.getInstance().memberRequest(activity, true, SdkConfigManager.getInstance().getAccountUrl() + SET_PWD_URL, map, callable);
    }
    /** 密码重置* */
    public void resetPwdByPhone(Activity activity, String userName,String password, String phone, String code, Callable<BaseBean> callable) {
        // Applies the same DES step as setPwd. Here the account is identified by username plus
        // phone and code, rather than by a token.
        String encryptPwd= DesUtil.encrypt(password);
        Map map = new HashMap();
        map.put("username", userName);
        map.put("phone",phone);
        map.put("password",encryptPwd);
        map.put("code", code);
        BaseHttpRequest.getInstance().memberRequest(activity, true, SdkConfigManager.getInstance().getAccountUrl() +RESET_PWD_BY_PHONE_URL, map, callable);
    }
    /***********************************************************************************************
     * 获取绑定手机状态
     *
     * @param activity
     * @param uiStatus 是否阻止UI状态
     * @param callable
     */
    public void getPhoneBindStatus(Activity activity, UserBean userBean, boolean uiStatus, Callable<BaseBean> callable) {
        // A null bean shows a toast and returns without calling callable, so a caller waiting on
        // the callback is never notified on this path.
        if (userBean == null) {
            Toast.makeText(activity, "登录态已过期，请重新登录", Toast.LENGTH_SHORT).show();
            return;
        }
        Map map = new HashMap();
        map.put("sid", userBean.getSid());
        map.put("game", SdkConfigManager.getInstance().getGame());
        map.put("channelNo", SdkConfigManager.getInstance().getChannelNo());
        map.put("token", userBean.getToken());
        // This is the only call in the class whose second argument is not fixed to true: uiStatus,
        // documented as whether to block the UI, is forwarded as given.
        BaseHttpRequest.getInstance().memberRequest(activity, uiStatus, SdkConfigManager.getInstance().getAccountUrl() + GET_PHONE_BIND_STATUS_URL, map, callable);
    }

    /***********************************************************************************************
     * 绑定手机号
     *
     * @param activity
     * @param username
     * @param sid
     * @param token
     * @param callable
     */
    public void bindPhone(Activity activity, String username, String sid, String token, String phone, String code, Callable<BaseBean> callable) {
        // Unlike the other methods, game and channel are read from the properties file through
        // PropertiesUtil rather than from SdkConfigManager.
        String game = PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME);
        String channelNo = PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE);
        Map map = new HashMap();
        map.put("game", game);
        map.put("channelNo", channelNo);
        map.put("username", username);
        map.put("phone", phone);
        map.put("code", code);
        map.put("sid", sid);
        map.put("token", token);
        BaseHttpRequest.getInstance().memberRequest(activity, true, SdkConfigManager.getInstance().getAccountUrl() + BIND_PHONE_URL, map, callable);
    }

    /***********************************************************************************************
     * 实名认证
     *
     * @param activity
     * @param realName   真实姓名
     * @param identityNo 身份证号
     * @param callable
     */
    public void bindIdCard(Activity activity, UserBean userBean, String realName, String identityNo, Callable<BaseBean> callable) {
        Map map = new HashMap();
        map.put("username", userBean.getUsername());
        map.put("sid", userBean.getSid());
        map.put("game", SdkConfigManager.getInstance().getGame());
        map.put("channelNo", SdkConfigManager.getInstance().getChannelNo());
        map.put("loginAccess", userBean.getLoginAccess());
        map.put("idCard", identityNo);
        map.put("realName", realName);
        BaseHttpRequest.getInstance().memberRequest(activity, true, SdkConfigManager.getInstance().getAccountUrl() + BIND_IDENTITY_URL, map, callable);
    }
    /** 获取公告 */
    public void getNotice(Activity activity, UserBean userBean, Callable callable) {
        // A null userBean throws before any request is made. The body carries sid and token but no
        // username.
        Map map = new HashMap();
        map.put("sid", userBean.getSid());
        map.put("token", userBean.getToken());
        map.put("game", SdkConfigManager.getInstance().getGame());
        map.put("channelNo", SdkConfigManager.getInstance().getChannelNo());
        // Routed through startRequestTaskOut with no progress tip. As a result, callable receives
        // the raw response String, not a parsed BaseBean.
        startRequestTaskOut(activity, map, false, callable, SdkConfigManager.getInstance().getLoginUrl() + GET_SDK_NOTICE_URL);
    }
    /***********************************************************************************************
     * 监护人信息填写
     *
     * @param activity
     * @param birth
     * @param phone
     * @param code
     * @param callable
     */
    public void commitParentInfo(Activity activity,UserBean userBean, String birth, String phone, String code, Callable<BaseBean> callable) {
        // The body combines the session fields shared by the forced-verification requests
        // (username, sid, loginAccess) with the guardian's birth date, phone and code, all sent as
        // given.
        Map map = new HashMap();
        map.put("username", userBean.getUsername());
        map.put("sid", userBean.getSid());
        map.put("game", SdkConfigManager.getInstance().getGame());
        map.put("channelNo", SdkConfigManager.getInstance().getChannelNo());
        map.put("loginAccess", userBean.getLoginAccess());
        map.put("birth", birth);
        map.put("phone", phone);
        map.put("code", code);
        BaseHttpRequest.getInstance().memberRequest(activity, true, SdkConfigManager.getInstance().getAccountUrl() + COMMIT_PARENT_INFO_URL, map, callable);
    }

    /***********************************************************************************************
     * 提交强制认证验证码
     *
     * @param activity
     * @param phone
     * @param code
     * @param type
     * @param callable
     */
    public void forceVerifyCode(Activity activity,UserBean userBean, String phone, String code, String type, Callable<BaseBean> callable) {
        // type is chosen by the caller and passed through unchecked. A failure while building the
        // body is printed, and callable is not called.
        try {
            Map map = new HashMap();
            map.put("username", userBean.getUsername());
            map.put("sid", userBean.getSid());
            map.put("game", SdkConfigManager.getInstance().getGame());
            map.put("channelNo", SdkConfigManager.getInstance().getChannelNo());
            map.put("loginAccess", userBean.getLoginAccess());
            map.put("phone", phone);
            map.put("code", code);
            map.put("type", type);
            BaseHttpRequest.getInstance().memberRequest(activity, true, SdkConfigManager.getInstance().getAccountUrl() + FORCE_VERIFY_CODE, map, callable);
        }catch (Exception exception){
            exception.printStackTrace();
        }

    }

    /**获取当前登录的设备列表*/
    public void getLoginDeviceList(Activity activity,UserBean user, Callable<BaseBean> callable) {
        try {
            Map map = new HashMap();
            map.put("game", SdkConfigManager.getInstance().getGame());
            map.put("channelNo", SdkConfigManager.getInstance().getChannelNo());
            map.put("sid", user.getSid());
            map.put("token", user.getToken());
            map.put("deviceId", SdkConfigManager.getInstance().getLtDeviceUUID(activity));
            // The current device is described by both its UUID and its device name.
            map.put("deviceType", SdkConfigManager.getInstance().getLtDeviceName());
            map.put("os", 1 + "");
            BaseHttpRequest.getInstance().memberRequest(activity, true, SdkConfigManager.getInstance().getAccountUrl() +GET_LOGIN_DEVICE_LIST, map, callable);
        }catch (Exception exception){
            exception.printStackTrace();
        }
    }

    /***********************************************************************************************
     * 强制认证激活
     *
     * @param activity
     * @param key 激活码
     */
    public void forceActivate(Activity activity, UserBean user,String key, Callable<BaseBean> callable) {
        // The activation key is sent unchanged as "key". Exceptions while building the body are
        // printed and end the call without invoking callable.
        try {
            Map map = new HashMap();
            map.put("username", user.getUsername());
            map.put("sid", user.getSid());
            map.put("game", SdkConfigManager.getInstance().getGame());
            map.put("channelNo", SdkConfigManager.getInstance().getChannelNo());
            map.put("loginAccess", user.getLoginAccess());
            map.put("key", key);

            BaseHttpRequest.getInstance().memberRequest(activity, true, SdkConfigManager.getInstance().getAccountUrl() + FORCE_ACTIVATE_CODE, map, callable);
        }catch (Exception exception){
            exception.printStackTrace();
        }
    }

    /**
     * 扫码登录
     * @param activity
     * @param authCode
     * @param userBean
     * @param isTips
     * @param callable
     */
    public void authLogin(final Activity activity, String authCode, UserBean userBean, final boolean isTips, final Callable callable) {
        // Failures are reported through callFail with distinct status strings: -1001 for a null
        // user, -1002 for an empty response, -1003 for the server's network-trouble text, -1004
        // when Gson yields no bean, -1005 for an exception while parsing or decrypting, and -1006
        // for an exception before the request is posted.
        try {
            // The progress tip is shown before the null check, so the null-user path must dismiss
            // it again before failing.
            if (isTips) {
                ProgressUtil.showTip(activity,"");
            }
            if (userBean == null) {
                if (isTips) {
                    ProgressUtil.dismiss();
                }
                // Fails with an empty message; if callable is null, callFail's toast therefore
                // shows only "(-1001)".
                callFail(activity, "-1001", "", callable);
                return;
            }
            // 仅接口路径AES加密；响应的data需解密
            String url = SdkConfigManager.getInstance().getLoginUrl() + AesUtil.decrypt(AUTH_LOGIN_URL);
            Map<String, Object> map = new HashMap<>();

            map.put("authCode", authCode); // 扫码得到的授权码
            map.put("toSid", userBean.getSid()); // 用户登录接口返回的 sid
            map.put("loginToken", userBean.getToken()); // 用户登录接口返回的 token
            map.put("game", SdkConfigManager.getInstance().getGame());
            map.put("channelNo", SdkConfigManager.getInstance().getChannelNo());
            // The serial here comes from the no-argument getSerialno, unlike the activity-taking
            // serial calls in the other methods.
            map.put("serial", PhoneUtil.getSerialno());
            map.put("os", "1");
            map.put("versionCode", ApkUtil.getVersionCode(activity));
            map.put("versionName", ApkUtil.getVersionName(activity));
            // Posted with asyncPostNew, whereas toggleShowAuthLogin and startRequestTaskOut use
            // asyncPostJson. The callback receives the raw response text.
            HttpUtilsNew.asyncPostNew(url, map, new Callable<String>() {
                @Override
                public void call(String result) {
                    // The tip is dismissed first, so every branch below, whether success or
                    // failure, leaves no progress dialog open.
                    if (isTips) {
                        ProgressUtil.dismiss();
                    }
                    // TextUtils.isEmpty treats both null and "" as a missing response.
                    if (TextUtils.isEmpty(result)) {
                        callFail(activity, "-1002", ResUtil.getString(activity, ResId.string.lt_network_abnormal_msg), callable);
                        return;
                    }
                    // 服务端出现网络错误等异常时返回该提示文字
                    if (result.contains("您当前网络不佳，请稍后再试")) {
                        // This is a substring match on the whole response, so any body that
                        // contains the sentence anywhere is treated as failure -1003 before JSON
                        // parsing is attempted.
                        callFail(activity, "-1003", "您当前网络不佳，请稍后再试", callable);
                        return;
                    }

                    try {
                        BaseBean baseBean = new Gson().fromJson(result, BaseBean.class);
                        // Gson can return null instead of throwing, for example for input made
                        // only of whitespace. That case becomes -1004.
                        if (baseBean == null) {
                            callFail(activity, "-1004", ResUtil.getString(activity, ResId.string.lt_data_format_msg), callable);
                            return;
                        }
                        // Only a non-blank data field is decrypted. Blank data passes through
                        // unchanged, and the bean still reaches callable.
                        if (!PreCheck.isAnyBlankOrNull(baseBean.getData())) {
                            // 加密data解密
                            String decrypt = AesUtil.decrypt(baseBean.getData());
                            BaseUtil.logDebugMsg(ConstantUtil.TAG, "解密后的data：" + decrypt);
                            // The bean's data is replaced with the plaintext, so callers only ever
                            // read decrypted data.
                            baseBean.setData(decrypt);
                        }


                        // This is the only place where success reaches callable. If callable is
                        // null, the resulting exception is caught below, and callFail then shows a
                        // -1005 toast instead.
                        callable.call(baseBean);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Covers malformed JSON and decryption failures; the caller receives -1005
                        // with the data-format message.
                        callFail(activity, "-1005", ResUtil.getString(activity, ResId.string.lt_data_format_msg), callable);
                    }

                }
            });
        } catch (Exception e) {
            // Reached when building the URL or body throws, for instance during path decryption.
            // The tip is dismissed and -1006 is reported.
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "");
            if (isTips) {
                ProgressUtil.dismiss();
            }
            callFail(activity, "-1006", ResUtil.getString(activity, ResId.string.lt_data_format_msg), callable);
            e.printStackTrace();
        }
    }


    /**
     * 查询是否具备扫码登录资格
     */
    public void toggleShowAuthLogin(Activity activity,UserBean userBean, final boolean isTips, final Callable callable) {
        // Reports only a boolean. Every failure path (a null user, an empty or network-text
        // response, missing data, or any exception) calls back false, so false does not separate
        // "not qualified" from "could not check".
        try {
            if (isTips) {
                ProgressUtil.showTip(activity,"");
            }
            if (userBean == null) {
                if (isTips) {
                    ProgressUtil.dismiss();
                }
                callBackBoolean(false, callable);
                return;
            }
            // 未配置接口地址时使用AES加密的默认路径
            String url = SdkConfigManager.getInstance().getUrlApi("showAuthLogin");
            // The configured API entry "showAuthLogin" takes precedence. The decrypted constant is
            // used only when that lookup is null or blank.
            if (PreCheck.isAnyBlankOrNull(url)) {
                url = AesUtil.decrypt(SHOW_AUTH_LOGIN_URL);
            }
            Map<String, Object> map = new HashMap<>();

            // The body holds just sid and the game code under "gameCode" (not "game"), and it is
            // posted as JSON.
            map.put("sid", userBean.getSid());
            map.put("gameCode", SdkConfigManager.getInstance().getGame());

            HttpUtilsNew.asyncPostJson(url, map, new Callable<String>() {
                @Override
                public void call(String result) {
                    if (isTips) {
                        ProgressUtil.dismiss();
                    }
                    if (TextUtils.isEmpty(result)) {
                        callBackBoolean(false, callable);
                        return;
                    }
                    // 服务端出现网络错误等异常时返回该提示文字
                    if (result.contains("您当前网络不佳，请稍后再试")) {
                        callBackBoolean(false, callable);
                        return;
                    }

                    try {
                        BaseBean baseBean = new Gson().fromJson(result, BaseBean.class);
                        if (baseBean == null) {
                            callBackBoolean(false, callable);
                            return;
                        }
                        if (!PreCheck.isAnyBlankOrNull(baseBean.getData())) {
                            // 加密data解密
                            String decrypt = AesUtil.decrypt(baseBean.getData());
                            BaseUtil.logDebugMsg(ConstantUtil.TAG, "" + decrypt);
                            // The decrypted data must be a JSON object. Anything else makes Gson
                            // throw or return null, and both cases end in the catch below with
                            // false.
                            Map<String, Object> dataMap = new Gson().fromJson(decrypt, Map.class);
                            // String.valueOf turns a missing key into "null". A JSON boolean true
                            // and the string "true" both become "true", while a number such as 1
                            // parses to the Double 1.0 and becomes "1.0".
                            String qualify = String.valueOf(dataMap.get("qualify"));

                            // Only the exact lowercase "true" counts as qualified; "True", "1.0"
                            // or "null" all give false.
                            callBackBoolean("true".equals(qualify), callable);
                        } else {
                            callBackBoolean(false, callable);
                        }
                    } catch (Exception e) {
                        BaseUtil.logErrorMsg(ConstantUtil.TAG, "");
                        e.printStackTrace();
                        callBackBoolean(false, callable);
                    }

                }
            });
        } catch (Exception e) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "");
            if (isTips) {
                ProgressUtil.dismiss();
            }
            callBackBoolean(false, callable);
            e.printStackTrace();
        }
    }

    /**
     * 发送请求
     *
     * @param map
     * @param isTips
     * @param callable
     * @param url
     */
    private void startRequestTaskOut(Activity activity, Map map, final boolean isTips, final Callable callable, String url) {
        // The tip is shown only when isTips is true; getNotice passes false.
        if (isTips) {
            ProgressUtil.showTip(activity,"");
        }
        HttpUtilsNew.asyncPostJson(url, map, new Callable<String>() {
            @Override
            public void call(String result) {
                try {
                    if (isTips) {
                        ProgressUtil.dismiss();
                    }
                    // The raw response String is passed on unparsed, possibly null or empty. Any
                    // exception thrown from callable here, including one caused by a null
                    // callable, is caught and shown as the data-format toast.
                    callable.call(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, ResUtil.getString(activity, ResId.string.lt_data_format_msg), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shared failure path for authLogin. It builds a BaseBean whose status is the negative code
     * and whose message is the given text. With no callable it falls back to a toast of the
     * message followed by the code in parentheses; for example, "" and "-1001" give "(-1001)".
     */
    private void callFail(Activity activity,String errorCode, String message, Callable callable) {
        if (callable == null) {
            Toast.makeText(activity, message + "(" + errorCode + ")", Toast.LENGTH_SHORT).show();
            return;
        }
        BaseBean baseBean = new BaseBean();
        baseBean.setMessage(message);
        // Status is a String, like STATUS_SUCCESS "0", so callers compare it as text; none of the
        // negative codes can equal "0".
        baseBean.setStatus(errorCode);
        callable.call(baseBean);
    }

    /**
     * Delivers the boolean to toggleShowAuthLogin's callback and does nothing when that callback
     * is null. Because Callable is raw here, the value arrives boxed as a Boolean.
     */
    private void callBackBoolean(boolean result, Callable callable) {
        if (callable != null) {
            callable.call(result);
        }
    }

}
