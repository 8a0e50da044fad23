/*
 * Looks up the device's public IP address through HTTP services and keeps it in one shared
 * instance. Construction reads the "deviceIp" plug config, which can override the switch, the
 * primary URL, the backup URL and the default IP. initDeviceIp starts an IPv4 lookup on its own
 * thread, then queues a public-IP request on a two-thread pool. That request tries the primary
 * URL, falls back to the backup URL, and stores any non-blank answer in mDeviceIp. getResult wraps
 * that value in JSON, optionally AES-encrypted, with a flag telling whether the default is still
 * in use. Separate IPv4 and IPv6 lookups resolve a domain through local DNS, call the service at a
 * resolved address with a Host header, and keep their answers in their own fields; only the IPv6
 * path reports success or failure through ShushuLogHelper.
 */
package com.pritatix.sdk.business.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.AesUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.NetUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 设备外网公网IP地址获取
 */
public class DeviceIpHelper {

    //游戏
    private String mGame = "lt";
    //渠道类型
    private String mChannelNo;
    //  ip请求开关 是否获取外网ip
    private String mSwitch = "1";
    //ip地址
    private String mDeviceIp;
    //线程管理器
    private ExecutorService executorService;
    //默认ip
    private String mDefaultIp = mDeviceIp = AesUtil.decrypt("");
    //默认请求ip地址
    private static final String DEFAULT_DEVICE_IP_URL = "";
    private static final String DEFAULT_DEVICE_IP_BK_URL = "";
    //请求超时时间
    private static final int TIMEOUT = 1000;
    //请求IP地址
    private String mIpUrl = AesUtil.aesDecrypt(DEFAULT_DEVICE_IP_URL);
    /**
     * Primary and backup URLs start from AES-decrypted constants and are replaced by the
     * constructor when the config supplies non-blank values.
     */
    private String mIpBkUrl = AesUtil.aesDecrypt(DEFAULT_DEVICE_IP_BK_URL);
    /**
     * Filled only by the background threads in getIPv6 and initIPv4; they stay "" until a lookup
     * writes them.
     */
    private String mIpv6 = "";
    private String mIpv4 = "";
    /**
     * Reason sent by reportFail; initIPv6 sets an in-progress text first, and each failure path
     * overwrites it before reporting.
     */
    private String mIpv6FailMsg = "";

    private static class DeviceIpHolder {
        /**
         * The holder class is loaded on the first getInstance call, so the instance is built
         * lazily and class initialisation runs the constructor once.
         */
        private final static DeviceIpHelper INSTANCE = new DeviceIpHelper();
    }

    public static DeviceIpHelper getInstance() {
        return DeviceIpHolder.INSTANCE;
    }

    /**
     * 获取外网IP
     */
    public String getDeviceIp() {
        // Holds the default IP until an async request succeeds; each later success overwrites it.
        return this.mDeviceIp;
    }

    public String getDeviceIPSync(String encodeType) {
        // No network call here; it formats whatever mDeviceIp currently holds, using the same
        // encodeType rules as the async callback.
        return getResult(encodeType);
    }

    public DeviceIpHelper() {
        try {
            Map<String, Object> plugConfig = SdkConfigManager.getInstance().getPlugConfig("deviceIp");
            // String.valueOf turns a missing key into the text "null" rather than Java null, and a
            // null config map throws here, which skips every assignment below including the pool.
            String switchValue = String.valueOf(plugConfig.get("switch"));
            String ipUrl = String.valueOf(plugConfig.get("ipUrl"));
            String backupUrl = String.valueOf(plugConfig.get("backupUrl"));
            String defaultIp = String.valueOf(plugConfig.get("defaultIp"));
            if (!PreCheck.isAnyBlankOrNull(switchValue)) {
                this.mSwitch = switchValue;
            }

            if (!PreCheck.isAnyBlankOrNull(ipUrl)) {
                this.mIpUrl = ipUrl;
            }

            if (!PreCheck.isAnyBlankOrNull(backupUrl)) {
                this.mIpBkUrl = backupUrl;
            }

            if (!PreCheck.isAnyBlankOrNull(defaultIp)) {
                // Both fields get the same value so getResult reports isDefaultIP "1" until a
                // lookup replaces mDeviceIp.
                this.mDefaultIp = defaultIp;
                this.mDeviceIp = defaultIp;
            }

            // Two threads, so at most two IP requests run at once; further calls wait in the
            // pool's queue.
            executorService = Executors.newFixedThreadPool(2);
            // Replaces the "lt" default; mGame fills the "gameCode" placeholder in requestIp and
            // the project parameter of the IPv6 request.
            mGame = PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME);
            mChannelNo = PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void initDeviceIp(Context context) {
        try {
            //初始化 ipv4
            initIPv4();
            // initIPv4 only starts a thread and returns, so both lookups run concurrently; an
            // empty encodeType and a null callable mean the result is only stored.
            getDeviceIPAsync(context, "", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求外网IP
     *
     * @param context
     * @param encodeType 编码方式 1:AES加密  2:AES加密(aesEncrypt(ip, false))  其他:不加密
     * @param callable
     */
    public void getDeviceIPAsync(Context context, String encodeType, final Callable<String> callable) {
        try {
            //开关
            if ("0".equals(this.mSwitch)) {
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "获取外网ip功能已关闭");
                if (null != callable) {
                    callable.call(getResult(encodeType));
                }
                return;
            }

            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // requestIp and requestBkIp each return "" on any failure, so a blank
                        // value here means the primary failed.
                        String requestIp = requestIp();
                        //主地址获取失败时查询备用地址
                        if (PreCheck.isAnyBlankOrNull(requestIp)) {
                            requestIp = requestBkIp();
                        }

                        // A blank result leaves mDeviceIp alone, so a failed refresh keeps the
                        // last good or the default IP.
                        if (!PreCheck.isAnyBlankOrNull(requestIp)) {
                            mDeviceIp = requestIp;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (null != callable) {
                        try {
                            //UI线程结果回调
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    callable.call(getResult(encodeType));
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Reached, for example, when the pool rejects the task or was never created because
            // the constructor failed early; the caller still gets a result synchronously.
            e.printStackTrace();
            if (null != callable) {
                callable.call(getResult(encodeType));
            }
        }
    }


    /**
     * ip结果回调
     * 1:AES加密  2:AES加密(aesEncrypt(ip, false))  其他:不加密
     *
     * @param encodeType
     * @return
     */
    private String getResult(String encodeType) {
        try {
            // Blank encodeType becomes "0", which takes the plain-text branch below.
            if (PreCheck.isAnyBlankOrNull(encodeType)) {
                encodeType = "0";
            }
            //是否使用默认ip (1是 0否)
            String isDefault = mDeviceIp.equals(mDefaultIp) ? "1" : "0";
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("isDefaultIP", isDefault);

            String ip = mDeviceIp;
            //AES加密
            if ("1".equals(encodeType)) {
                ip = AesUtil.aesEncrypt(ip);
            } else if ("2".equals(encodeType)) {
                ip = AesUtil.aesEncrypt(ip, false);
            }

            if (PreCheck.isAnyBlankOrNull(ip)) {
                //加密场景依旧给""
                if (!"1".equals(encodeType) && !"2".equals(encodeType)) {
                    ip = "127.0.0.1";
                } else {
                    ip = "";
                }
            }

            jsonObject.put("ip", ip);
            return jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Fixed JSON fallbacks match the two cases above: encrypted types get a preset encoded
            // ip string, others get the loopback address, both flagged as default.
            if ("1".equals(encodeType) || "2".equals(encodeType)) {
                return "{\"isDefaultIP\" : \"1\", \"ip\" : \"02VI1W1jqpq5AB23GaAV0A==\"}";
            }
            return "{\"isDefaultIP\" : \"1\", \"ip\" : \"127.0.0.1\"}";
        }
    }


    public String requestIp() {
        try {
            // Example: with mGame "lt", a URL ending "game=gameCode" becomes "game=lt".
            String requestUrl = mIpUrl.replace("gameCode", mGame);
            String response = HttpUtils.getNew(requestUrl, TIMEOUT, TIMEOUT);
            // A response carrying the poor-network message counts as failure, the same as a blank
            // one.
            if (PreCheck.isAnyBlankOrNull(response) || response.contains("您当前网络不佳，请稍后再试")) return "";
            JSONObject jsonObject = new JSONObject(response);
            // getString throws when "ip" is missing; the catch turns that into "".
            String ipValue = jsonObject.getString("ip");
            if (!PreCheck.isAnyBlankOrNull(ipValue)) {
                return ipValue;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public String requestBkIp() {
        try {
            String response = HttpUtils.getNew(mIpBkUrl, TIMEOUT, TIMEOUT);
            if (PreCheck.isAnyBlankOrNull(response) || response.contains("您当前网络不佳，请稍后再试")) return "";
            //匹配字符串,获取指定符号{ } 之间 内容
            int start = response.indexOf("{");
            int end = response.indexOf("}");
            response = response.substring(start, end + 1);
            JSONObject jsonObject = new JSONObject(response);
            // optString with a "" default, so a missing "cip" also ends in "".
            String ipValue = jsonObject.optString("cip", "");
            if (!PreCheck.isAnyBlankOrNull(ipValue)) {
                return ipValue;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }

    public void initIPv6(final Activity activity){
        mIpv6FailMsg="ipv6正在获取中";
        // The stored type defaults to 0 when absent, so isActivate is "1" until something stores
        // another value, then "0".
        final String isActivate = (Integer) SharedPreferencesUtil.get(activity, "activate_report_file", "activate_reported_type", 0) == 0? "1":"0";
        getIPv6(activity,isActivate);
    }


    private void getIPv6(final Activity activity, final String isActivate) {

        String ipv6DomainName ="";
        String ipv6Url = "";

        try {
            Map<String, Object> netConfig = SdkConfigManager.getInstance().getPlugConfig("ipv6Config");
            // An absent or empty config leaves domain and URL blank, which selects the built-in
            // defaults below.
            if(netConfig != null && netConfig.size()>0){
                String IPv6Switch = String.valueOf(netConfig.get("IPv6Switch"));
                if ("0".equals(IPv6Switch)) {
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "不开启ipv6获取");
                    mIpv6FailMsg="功能关闭";
                    // This report runs synchronously on the caller's thread; later failures report
                    // from the worker thread.
                    reportFail(activity,isActivate);
                    return;
                }
                ipv6DomainName = String.valueOf(netConfig.get("IPv6Domain"));
                ipv6Url = String.valueOf(netConfig.get(""));

            }

        }catch (Exception e){
            e.printStackTrace();
        }

        final String domain =PreCheck.isAnyBlankOrNull(ipv6DomainName)?"myip.service.example":ipv6DomainName;
        final String url = PreCheck.isAnyBlankOrNull(ipv6Url)&&!ipv6Url.startsWith("http")?"https://myip.service.example/myip":ipv6Url;


        // A new raw thread per call, not the shared pool.
        new Thread( new Runnable() {
            @Override
            public void run() {
                try {

                    List<String> ipListV6 = new ArrayList<>();
                    //通过设备本地DNS端获取ipv6地址数组
                    InetAddress[] inetAddresses = InetAddress.getAllByName(domain);
                    if (inetAddresses != null && inetAddresses.length > 0) {
                        for (InetAddress inetAddress : inetAddresses) {
                            if (inetAddress instanceof Inet6Address) {
                                ipListV6.add(inetAddress.getHostAddress());
                            }
                        }
                    }

                    if (ipListV6.size() == 0) {
                        mIpv6FailMsg="本地DNS解析获取ipv6数组为空";
                        reportFail(activity,isActivate);
                        return;
                    }

                    //请求头
                    Map<String, String> headers = new HashMap<>();
                    // The URL targets a literal address while the Host header keeps the domain
                    // name the server expects.
                    headers.put("Host", domain);

                    //请求参数
                    Map<String, Object> paramsMap = new HashMap<>();
                    paramsMap.put("project", mGame);
                    paramsMap.put("channelNo",mChannelNo);
                    paramsMap.put("isActivate",isActivate);

                    //发起请求
                    String response = HttpUtils.getForIpv6(url.replace(domain, "[" + ipListV6.get(0) + "]"), paramsMap, headers);
                    if (PreCheck.isAnyBlankOrNull(response)) {
                        mIpv6FailMsg="请求网络超时";
                        reportFail(activity,isActivate);
                        return;
                    }

                    if (response.contains("您当前网络不佳，请稍后再试")) {
                        mIpv6FailMsg=response;
                        reportFail(activity,isActivate);
                        return;
                    }

                    try {
                        BaseUtil.logDebugMsg(ConstantUtil.TAG, response + "");
                        JSONObject jsonObject = new JSONObject(response);
                        String ipValue = jsonObject.optString("ip");
                        // Assigned before the blank check, so a blank answer clears an earlier
                        // value before the failure is reported.
                        mIpv6 = ipValue;
                        if (!PreCheck.isAnyBlankOrNull(ipValue)) {
                            reportSuccess(activity,isActivate);
                            return;
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    // Reached when "ip" is blank or parsing failed; the raw response becomes the
                    // reason.
                    mIpv6FailMsg=response;
                    reportFail(activity,isActivate);
                } catch (Exception e) {
                    e.printStackTrace();
                    mIpv6FailMsg="获取ipv6出现异常:"+e.getMessage();
                    reportFail(activity,isActivate);
                }
            }
        }).start();
    }

    /**
     * Same resolve-then-request pattern as getIPv6 but without reporting; switch "0" returns
     * before any thread starts.
     */
    public void initIPv4() {

        String ipv4DomainName ="";
        String ipv4Url = "";

        try {
            Map<String, Object> netConfig = SdkConfigManager.getInstance().getPlugConfig("ipv4Config");
            if(netConfig != null && netConfig.size()>0){
                String IPv4Switch = String.valueOf(netConfig.get("IPv4Switch"));
                if ("0".equals(IPv4Switch)) {
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "不开启ipv4获取");
                    return;
                }
                ipv4DomainName = String.valueOf(netConfig.get("IPv4Domain"));
                ipv4Url = String.valueOf(netConfig.get(""));

            }

        }catch (Exception e){
            e.printStackTrace();
        }


        String domain =PreCheck.isAnyBlankOrNull(ipv4DomainName)?"myip.service.example":ipv4DomainName;
        String url = PreCheck.isAnyBlankOrNull(ipv4Url)&&!ipv4Url.startsWith("http")?"https://myip.service.example/myip":ipv4Url;



        new Thread( new Runnable() {
            @Override
            public void run() {
                try{
                    List<String> ipListV4 = new ArrayList<>();
                    InetAddress[] inetAddresses = InetAddress.getAllByName(domain);
                    if(inetAddresses != null && inetAddresses.length > 0){
                        for(InetAddress inetAddress: inetAddresses){
                            if(inetAddress instanceof Inet4Address){
                                ipListV4.add(inetAddress.getHostAddress());
                            }
                        }
                    }
                    Map<String,String> headers = new HashMap<>();
                    headers.put("Host",domain);
                    Map<String,Object> paramsMap = new HashMap<>();
                    // project is read from properties again here rather than from mGame.
                    paramsMap.put("project",PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME));
                    // Tries each resolved address in order, stopping at the first non-blank ip;
                    // e.g. with three addresses where the first times out and the second answers,
                    // the third is never contacted. No resolved address means nothing is sent and
                    // mIpv4 keeps its value.
                    if (ipListV4.size() > 0) {
                        for (int i = 0; i < ipListV4.size(); i++) {
                            // IPv4 literals go into the URL without brackets, through the same
                            // helper the IPv6 path uses.
                            String response = HttpUtils.getForIpv6(url.replace(domain, ipListV4.get(i)), paramsMap, headers);
                            if (PreCheck.isAnyBlankOrNull(response)) continue;
                            if (response.contains("您当前网络不佳，请稍后再试")) continue;
                            try {
                                BaseUtil.logDebugMsg(ConstantUtil.TAG, response + "");
                                JSONObject jsonObject = new JSONObject(response);
                                String ipValue = jsonObject.optString("ip");
                                // Written before the check, so a blank answer overwrites an
                                // earlier value and the loop moves on.
                                mIpv4 = ipValue;
                                if(!PreCheck.isAnyBlankOrNull(ipValue)){
                                    return;
                                }

                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public String getIpv6() {
        return mIpv6;
    }

    public String getIpv4() {
        return mIpv4;
    }

    /**
     * After a success this still holds initIPv6's in-progress text, since the success path does
     * not overwrite it.
     */
    public String getIpv6FailMsg() {
        return mIpv6FailMsg;
    }

    /**
     * The success event carries the IPv6 address under the fail_reason key; both events use the
     * name "get_ipv6" and differ only in element_name.
     */
    private void reportSuccess(final Activity activity, String isActivate) {
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("element_name","success");
            jsonObject.put("is_activate",isActivate);
            jsonObject.put("fail_reason",mIpv6);
            jsonObject.put("networkType", NetUtil.getNetworkType(activity));
            ShushuLogHelper.getInstance().sdkReport(activity,"get_ipv6",jsonObject.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends whatever mIpv6FailMsg holds at call time, so callers set it immediately before
     * calling.
     */
    private void reportFail(final Activity activity, String isActivate) {
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("element_name","fail");
            jsonObject.put("is_activate",isActivate);
            jsonObject.put("fail_reason",mIpv6FailMsg);
            jsonObject.put("networkType",NetUtil.getNetworkType(activity));
            ShushuLogHelper.getInstance().sdkReport(activity,"get_ipv6",jsonObject.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
