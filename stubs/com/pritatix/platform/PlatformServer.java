/*
 * Stand-in for the channel's platform server (the login, account, help, report, ad-config, pre-order
 * and pay endpoints behind loginUrl / accountUrl / helpUrl and the named URLs of
 * pritatix_sdk_config.json, and the manifest's WechatPurchasePreURL): one in-process HTTP server on
 * 127.0.0.1:18080 (the IPv6 lookup of DeviceIpHelper reaches the same handler on [::1]:18080). State
 * lives in memory: accounts, the SMS codes it "sends" (printed to stdout), TapTap bindings, login
 * sessions and devices. Answers are {"status","message","data"} with data AES-encrypted JSON.
 * Billing answers unpaid unless a test has called setPaid(true). Activation refuses every key but
 * those a test has given with addActivationKey, each good once.
 */
package com.pritatix.platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pritatix.sdk.util.AesUtil;
import com.pritatix.sdk.util.DesUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

public class PlatformServer {
    private static final String TAG = "[platform] ";
    private static final int PORT = 18080;
    /** 上行短信的接收号码 */
    private static final String UPSTREAM_NUMBER = "1069018080";
    /** 微信支付商户信息 (应用的 WechateAppID) */
    private static final String WX_APP_ID = "wx0000000000000000";
    private static final String WX_PARTNER_ID = "1900018080";
    private static final String WX_PAY_KEY = "platformStandInWechatPayKey18080";

    private static PlatformServer sInstance;

    private interface Handler {
        Object handle(Map<String, String> p) throws Exception;
    }

    private interface MemberHandler {
        Object handle(Session s, Map<String, String> p) throws Exception;
    }

    private static class Account {
        String username;
        String phone;
        String password;
        boolean banned;
        boolean upstreamSms;
        boolean needPassword;
        String destroyStatus = "0";
        /** serial -> {deviceId, deviceName, os, lastLoginTime} */
        Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    }

    private static class Session {
        String sid;
        String token;
        String loginAccess;
        String serial;
        String loginMode;
        Account account;
    }

    private final Map<String, Handler> mRoutes = new HashMap<>();
    private final Map<String, Account> mAccounts = new LinkedHashMap<>();
    private final Map<String, Session> mSessions = new HashMap<>();
    /** phone -> code waiting to be used */
    private final Map<String, String> mCodes = new HashMap<>();
    /** phone or username -> last code sent (test API) */
    private final Map<String, String> mLastCodes = new HashMap<>();
    /** TapTap unionId -> username */
    private final Map<String, String> mTapBindings = new HashMap<>();
    /** activation keys a test gave, each good once */
    private final Set<String> mActivationKeys = new HashSet<>();
    private final Map<String, List<Map<String, String>>> mRequests = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    /** 当前请求 (处理时持有锁) */
    private HttpExchange mExchange;
    private boolean mPaid = false;
    /** setAdIds 设定的 appid、激励、插屏 id; null 时按游戏生成 */
    private String[] mAdIds;
    private int mOrderNo = 0;

    public static synchronized PlatformServer start() {
        if (sInstance == null) {
            final PlatformServer server = new PlatformServer();
            final Exception[] error = new Exception[1];
            // HttpServer 的分发线程继承创建者的 daemon 属性: 从 daemon 线程启动, 不阻止 JVM 退出
            Thread starter = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        server.listen("127.0.0.1");
                    } catch (Exception e) {
                        error[0] = e;
                        return;
                    }
                    try {
                        // DeviceIpHelper 的 IPv6 查询走 [::1]
                        server.listen("::1");
                    } catch (Exception e) {
                        System.out.println(TAG + "no IPv6 loopback: " + e.getMessage());
                    }
                }
            });
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (error[0] != null) {
                throw new RuntimeException("platform server failed to start on port " + PORT, error[0]);
            }
            System.out.println(TAG + "listening on port " + PORT);
            sInstance = server;
        }
        return sInstance;
    }

    private void listen(String host) throws Exception {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(host, PORT), 0);
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) {
                dispatch(ex);
            }
        });
        httpServer.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "platform-server");
                t.setDaemon(true);
                return t;
            }
        }));
        httpServer.start();
    }

    public static PlatformServer get() {
        return sInstance;
    }

    private PlatformServer() {
        // 登录服务
        mRoutes.put("/sdk/v3-3/pwd_login.do", this::pwdLogin);
        member("/sdk/v3-3/check_login.do", this::checkLogin);
        mRoutes.put("/sdk/v3-3/code_login.do", this::codeLogin);
        mRoutes.put("/sdk/v3-3/code_login_v2.do", this::codeLogin);
        member("/sdk/v3-3/check_force.do", this::checkForce);
        mRoutes.put("/sdk/taptap_bind.do", this::tapBind);
        mRoutes.put("/sdk/taptap_bind_v2.do", this::tapBind);
        mRoutes.put("/sdk/v3-3/taptap_login.do", this::tapLogin);
        mRoutes.put("/sdk/v3-3/douyin_cloud_login.do", this::douyinLogin);
        mRoutes.put("/sdk/v3-3/wx_login.do", this::wxLogin);
        mRoutes.put("/sdk/v3-3/qq_login.do", this::qqLogin);
        member("/sdk_v3/get_notice.do", this::notice);
        mRoutes.put("/", this::authLogin);
        mRoutes.put("/sdk/auth/show_auth_login", this::showAuthLogin);
        // 账号服务
        mRoutes.put("/aes/message/send_phone_code", this::sendPhoneCode);
        mRoutes.put("/sdk/accompany/phone_code.do", this::sendPhoneCode);
        mRoutes.put("/aes/message/send_bind_phone_login_code", this::sendLoginCode);
        mRoutes.put("/aes/message/send_bind_phone_taptap", this::sendTapCode);
        member("/aes/message/send_device_manage_code", this::sendDeviceCode);
        member("/aes/user/my_login_device", this::deviceList);
        member("/aes/user/my_device_del", this::deviceDel);
        mRoutes.put("/aes/user/set_pwd", this::setPwd);
        mRoutes.put("/aes/user/modify_pwd", this::modifyPwd);
        member("/sdk/v3/phone/get_bind_status", this::bindStatus);
        member("/aes/phone/bind", this::bindPhone);
        member("/aes/force/bind_identity", this::bindIdentity);
        member("/aes/force/add_guarder", this::addGuarder);
        member("/aes/force/verify_code", this::verifyCode);
        member("/aes/force/cancel_destroy", this::cancelDestroy);
        member("/aes/force/activate", this::activate);
        // SDK 其它接口
        mRoutes.put("/report/sdk", this::report);
        mRoutes.put("/report/role", this::roleReport);
        mRoutes.put("/ad/config", this::adConfig);
        mRoutes.put("/ad/report", this::report);
        member("/pay/order", this::payOrder);
        mRoutes.put("/pay/wechat/preorder", this::wechatPreorder);
        mRoutes.put("/help", this::helpPage);
        mRoutes.put("/page/", this::page);
        mRoutes.put("/ip/myip", this::ip);
        mRoutes.put("/ip/v6", this::ip);
        mRoutes.put("/ip/v4", this::ip);
        mRoutes.put("/ip/backup", this::ipBackup);
        mRoutes.put("/static/share.png", this::sharePng);
    }

    /*********************************************************************************************
     * 测试接口
     */

    public synchronized void addAccount(String username, String phone, String password) {
        Account a = new Account();
        a.username = username;
        a.phone = phone;
        a.password = password;
        mAccounts.put(username, a);
    }

    public synchronized void setUpstreamSms(String username, boolean upstream) {
        mAccounts.get(username).upstreamSms = upstream;
    }

    public synchronized void setNeedPassword(String username, boolean needPassword) {
        mAccounts.get(username).needPassword = needPassword;
    }

    public synchronized void setBanned(String username, boolean banned) {
        mAccounts.get(username).banned = banned;
    }

    public synchronized void bindTap(String unionId, String username) {
        mTapBindings.put(unionId, username);
    }

    public synchronized String lastCode(String phoneOrUsername) {
        String code = mLastCodes.get(phoneOrUsername);
        if (code == null) {
            code = mLastCodes.get(bare(phoneOrUsername));
        }
        return code;
    }

    public synchronized void addActivationKey(String key) {
        mActivationKeys.add(key);
    }

    public synchronized void setPaid(boolean paid) {
        mPaid = paid;
    }

    /** 测试: /ad/config 下发的 appid 与广告位 id (可为空白), 直到 reset */
    public synchronized void setAdIds(String appid, String reward, String interstitial) {
        mAdIds = new String[] {appid, reward, interstitial};
    }

    public synchronized List<Map<String, String>> requests(String path) {
        List<Map<String, String>> list = mRequests.get(path);
        return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(list);
    }

    public synchronized void reset() {
        mAccounts.clear();
        mSessions.clear();
        mCodes.clear();
        mLastCodes.clear();
        mTapBindings.clear();
        mActivationKeys.clear();
        mRequests.clear();
        mPaid = false;
        mAdIds = null;
    }

    /*********************************************************************************************
     * 请求分发
     */

    private void dispatch(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        Object body;
        int code = 200;
        try {
            Map<String, String> params = readParams(ex);
            System.out.println(TAG + ex.getRequestMethod() + " " + path + " " + params);
            Handler handler = mRoutes.get(path);
            if (handler == null && path.startsWith("/page/")) {
                handler = mRoutes.get("/page/");
            }
            if (handler == null) {
                code = 404;
                body = reply("404", "接口不存在", null);
            } else {
                synchronized (this) {
                    List<Map<String, String>> list = mRequests.get(path);
                    if (list == null) {
                        list = new ArrayList<>();
                        mRequests.put(path, list);
                    }
                    list.add(params);
                    mExchange = ex;
                    body = handler.handle(params);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            body = reply("500", "服务器异常：" + e.getMessage(), null);
        }
        try {
            byte[] bytes = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
            String type = "application/json; charset=utf-8";
            if (path.endsWith(".png")) {
                type = "image/png";
            } else if (path.startsWith("/help") || path.startsWith("/page/")) {
                type = "text/html; charset=utf-8";
            } else if (path.equals("/ip/backup")) {
                type = "application/javascript; charset=utf-8";
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        } catch (Exception e) {
            // 客户端提前断开时写答复会 Broken pipe: 不打印
            if (!"Broken pipe".equals(e.getMessage())) {
                e.printStackTrace();
            }
        } finally {
            ex.close();
        }
    }

    /** 查询参数 + 表单或 JSON 请求体, 值都转为文本 */
    private Map<String, String> readParams(HttpExchange ex) throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        String body = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                JsonElement v = e.getValue();
                params.put(e.getKey(), v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
        } else {
            parseForm(body, params);
        }
        return params;
    }

    private void parseForm(String text, Map<String, String> params) throws Exception {
        if (text == null || text.length() == 0) {
            return;
        }
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
            String value = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
            if (key.length() > 0) {
                params.put(key, value);
            }
        }
    }

    /*********************************************************************************************
     * 登录
     */

    private Object pwdLogin(Map<String, String> p) {
        Account a = find(p.get("username"));
        if (a == null) {
            return noAccount();
        }
        if (!passwordMatches(a.password, p.get("password"))) {
            return reply("10001", "账号或密码错误", null);
        }
        return login(a, p, "PwdLogin");
    }

    private Object checkLogin(Session s, Map<String, String> p) {
        if (s.account.banned) {
            return banned();
        }
        touchDevice(s.account, s.serial, null);
        return reply("0", "登录成功", userJson(s));
    }

    /** code_login (phone) 与 code_login_v2 (username): 短信验证码登录, 新手机号自动注册 */
    private Object codeLogin(Map<String, String> p) {
        String name = has(p, "username") ? p.get("username") : p.get("phone");
        if (!has(name) || !has(p, "code")) {
            return reply("10000", "请输入手机号和验证码", null);
        }
        Account a = find(name);
        if (a == null && !isPhone(name)) {
            return noAccount();
        }
        String phone = a == null ? name : a.phone;
        if (!has(phone)) {
            return reply("10005", "该账号未绑定手机号，请使用账号密码登录", null);
        }
        boolean upstream = a != null && a.upstreamSms;
        if (!checkCode(phone, p.get("code"))) {
            return badCode();
        }
        if (a == null) {
            addAccount(bare(phone), phone, null);
            a = find(phone);
        }
        return login(a, p, upstream ? "SmsMoLogin" : "SmsMtLogin");
    }

    private Object checkForce(Session s, Map<String, String> p) {
        return reply("0", "验证通过", userJson(s));
    }

    /** TapTap 账号绑定平台账号: phone 为平台账号 (用户名或手机号), code 为短信验证码 */
    private Object tapBind(Map<String, String> p) {
        if (!has(p, "unionId")) {
            return reply("10000", "TapTap授权信息缺失", null);
        }
        Account a = find(p.get("phone"));
        if (a == null) {
            return noAccount();
        }
        if (a.banned) {
            return banned();
        }
        if (!checkCode(a.phone, p.get("code"))) {
            return badCode();
        }
        mTapBindings.put(p.get("unionId"), a.username);
        JsonObject data = new JsonObject();
        data.addProperty("unionId", p.get("unionId"));
        data.addProperty("username", a.username);
        return reply("0", "绑定成功", data.toString());
    }

    /** TapTap 登录: 答复 NewBaseBean, status 为数字; 未绑定答 10004 (打开绑定流程) */
    private Object tapLogin(Map<String, String> p) {
        String username = mTapBindings.get(p.get("unionId"));
        Account a = username == null ? null : mAccounts.get(username);
        String answer = !has(p, "unionId") ? reply("10000", "TapTap授权信息缺失", null)
                : a == null ? reply("10004", "TapTap账号未绑定星河账号，请先绑定", null)
                : login(a, p, "TaptapLogin");
        JsonObject json = JsonParser.parseString(answer).getAsJsonObject();
        json.addProperty("status", json.get("status").getAsInt());
        return json.toString();
    }

    private Object douyinLogin(Map<String, String> p) {
        String openId = has(p, "openId") ? p.get("openId") : p.get("token");
        if (!has(openId)) {
            return reply("10000", "抖音授权信息缺失", null);
        }
        return thirdLogin("dy_" + openId, p, "DouyinCloudLogin");
    }

    private Object wxLogin(Map<String, String> p) {
        if (!has(p, "code")) {
            return reply("10000", "微信授权码缺失", null);
        }
        return thirdLogin("wx_" + md5(p.get("code")).substring(0, 12).toLowerCase(), p, "WechatLogin");
    }

    private Object qqLogin(Map<String, String> p) {
        if (!has(p, "openId") || !has(p, "accessToken")) {
            return reply("10000", "QQ授权信息缺失", null);
        }
        return thirdLogin("qq_" + p.get("openId"), p, "QQLogin");
    }

    private Object thirdLogin(String username, Map<String, String> p, String mode) {
        if (!mAccounts.containsKey(username)) {
            addAccount(username, null, null);
        }
        return login(mAccounts.get(username), p, mode);
    }

    private Object notice(Session s, Map<String, String> p) {
        JsonObject data = new JsonObject();
        data.add("notices", new JsonArray());
        return reply("0", "ok", data.toString());
    }

    /** 扫码登录 (接口路径为 loginUrl 本身): 以当前会话授权扫码得到的授权码 */
    private Object authLogin(Map<String, String> p) {
        Map<String, String> q = new HashMap<>();
        q.put("sid", p.get("toSid"));
        q.put("token", p.get("loginToken"));
        Session s = session(q);
        if (s == null) {
            return expired();
        }
        if (!has(p, "authCode")) {
            return reply("10000", "二维码无效，请重新扫码", null);
        }
        JsonObject data = new JsonObject();
        data.addProperty("authCode", p.get("authCode"));
        data.addProperty("username", s.account.username);
        return reply("0", "授权登录成功", data.toString());
    }

    private Object showAuthLogin(Map<String, String> p) {
        if (!mSessions.containsKey(p.get("sid"))) {
            return expired();
        }
        JsonObject data = new JsonObject();
        data.addProperty("qualify", "true");
        return reply("0", "ok", data.toString());
    }

    /*********************************************************************************************
     * 短信验证码
     */

    /** 通用发送验证码 (绑定、找回密码、强制认证、监护人): phone 优先, 否则发往 username 的绑定手机 */
    private Object sendPhoneCode(Map<String, String> p) {
        Account a = find(p.get("username"));
        String phone = has(p, "phone") ? p.get("phone") : a == null ? null : a.phone;
        if (!has(phone)) {
            return reply("10006", a == null ? "请输入手机号" : "当前账号未绑定手机号", null);
        }
        if (!isPhone(phone)) {
            return reply("10000", "手机号格式不正确", null);
        }
        if ("BIND".equals(p.get("type"))) {
            Account owner = find(phone);
            if (owner != null && owner != a) {
                return reply("10007", "该手机号已绑定其他账号", null);
            }
        }
        return reply("0", "验证码已发送", sendCode(a, phone));
    }

    /** 登录验证码: 0 下行短信, 70023 上行短信, 10005 须用账号密码登录 */
    private Object sendLoginCode(Map<String, String> p) {
        String name = p.get("username");
        Account a = find(name);
        if (a == null) {
            if (isPhone(name)) {
                return reply("0", "验证码已发送", sendCode(null, name));
            }
            return noAccount();
        }
        if (a.needPassword) {
            return reply("10005", "该账号名与绑定手机号不一致，请使用账号密码登录", null);
        }
        if (!has(a.phone)) {
            return reply("10005", "该账号未绑定手机号，请使用账号密码登录", null);
        }
        return sendBoundCode(a);
    }

    /** TapTap 绑定验证码: 账号无手机时 sendPhone 为空 */
    private Object sendTapCode(Map<String, String> p) {
        Account a = find(p.get("username"));
        if (a == null) {
            return noAccount();
        }
        if (!has(a.phone)) {
            JsonObject data = new JsonObject();
            data.addProperty("sendPhone", "");
            return reply("0", "当前账号未绑定手机号", data.toString());
        }
        return sendBoundCode(a);
    }

    private Object sendDeviceCode(Session s, Map<String, String> p) {
        if (!has(s.account.phone)) {
            return reply("10006", "当前账号未绑定手机号", null);
        }
        return reply("0", "验证码已发送", sendCode(s.account, s.account.phone));
    }

    /** 发往账号绑定手机的验证码; 上行短信账号答 70023 */
    private String sendBoundCode(Account a) {
        if (a.upstreamSms) {
            return reply("70023", "请发送短信完成验证", upstreamCode(a));
        }
        return reply("0", "验证码已发送", sendCode(a, a.phone));
    }

    /** 生成并"发送"验证码, 返回 MtCodeBean JSON */
    private String sendCode(Account a, String phone) {
        newCode(a, phone);
        JsonObject data = new JsonObject();
        data.addProperty("sendPhone", mask(phone));
        return data.toString();
    }

    /** 上行短信: 用户把 content 发送到 sendPhone */
    private String upstreamCode(Account a) {
        String code = newCode(a, a.phone);
        JsonObject data = new JsonObject();
        data.addProperty("sendPhone", UPSTREAM_NUMBER);
        data.addProperty("content", code);
        data.addProperty("code", code);
        return data.toString();
    }

    private String newCode(Account a, String phone) {
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mCodes.put(bare(phone), code);
        mLastCodes.put(bare(phone), code);
        if (a != null) {
            mLastCodes.put(a.username, code);
        }
        System.out.println("[platform] SMS code for " + bare(phone) + ": " + code);
        return code;
    }

    private boolean checkCode(String phone, String code) {
        if (!has(phone) || !has(code) || !code.trim().equals(mCodes.get(bare(phone)))) {
            return false;
        }
        mCodes.remove(bare(phone));
        return true;
    }

    /*********************************************************************************************
     * 账号管理
     */

    /** data 为设备数组 [{deviceId, deviceName, os, lastLoginTime, current}] */
    private Object deviceList(Session s, Map<String, String> p) {
        touchDevice(s.account, s.serial, p.get("deviceType"));
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Map<String, String>> e : s.account.devices.entrySet()) {
            JsonObject d = new JsonObject();
            for (Map.Entry<String, String> f : e.getValue().entrySet()) {
                d.addProperty(f.getKey(), f.getValue());
            }
            d.addProperty("current", e.getKey().equals(s.serial));
            list.add(d);
        }
        return reply("0", "ok", list.toString());
    }

    private Object deviceDel(Session s, Map<String, String> p) {
        String target = p.get("targetDeviceId");
        if (!has(target) || !s.account.devices.containsKey(target)) {
            return reply("10000", "设备不存在", null);
        }
        if (target.equals(s.serial)) {
            return reply("10000", "不能解除当前设备的登录授权", null);
        }
        if (has(s.account.phone)) {
            if (!has(p, "code")) {
                return reply("20020", "解除登录授权需要短信验证", null);
            }
            if (!checkCode(s.account.phone, p.get("code"))) {
                return badCode();
            }
        }
        s.account.devices.remove(target);
        Iterator<Session> it = mSessions.values().iterator();
        while (it.hasNext()) {
            Session other = it.next();
            if (other.account == s.account && target.equals(other.serial)) {
                it.remove();
            }
        }
        return reply("0", "已解除该设备的登录授权", null);
    }

    /** 设置密码: password 为 DesUtil 密文 */
    private Object setPwd(Map<String, String> p) {
        Account a = find(p.get("username"));
        Session s = null;
        for (Session one : mSessions.values()) {
            if (one.account == a && one.token.equals(p.get("token"))) {
                s = one;
            }
        }
        if (s == null) {
            return expired();
        }
        if (!has(p, "password")) {
            return reply("10000", "请输入密码", null);
        }
        if (has(a.phone) && !checkCode(a.phone, p.get("code"))) {
            return badCode();
        }
        a.password = p.get("password");
        return reply("0", "密码设置成功", null);
    }

    /** 通过绑定手机重置密码: password 为 DesUtil 密文 */
    private Object modifyPwd(Map<String, String> p) {
        Account a = has(p, "username") ? find(p.get("username")) : find(p.get("phone"));
        if (a != null && !has(p, "phone") && passwordMatches(a.password, p.get("code"))) {
            a.password = p.get("password");
            return reply("0", "密码修改成功", null);
        }
        if (a == null) {
            return noAccount();
        }
        if (!has(a.phone)) {
            return reply("10006", "该账号未绑定手机号，无法通过手机重置密码", null);
        }
        if (has(p, "phone") && !bare(p.get("phone")).equals(bare(a.phone))) {
            return reply("10000", "手机号与账号绑定的手机号不一致", null);
        }
        if (!has(p, "password")) {
            return reply("10000", "请输入新密码", null);
        }
        if (!checkCode(a.phone, p.get("code"))) {
            return badCode();
        }
        a.password = p.get("password");
        return reply("0", "密码修改成功", null);
    }

    private Object bindStatus(Session s, Map<String, String> p) {
        JsonObject data = new JsonObject();
        data.addProperty("isBind", has(s.account.phone));
        data.addProperty("phone", has(s.account.phone) ? s.account.phone : "");
        return reply("0", "ok", data.toString());
    }

    private Object bindPhone(Session s, Map<String, String> p) {
        String phone = p.get("phone");
        if (!isPhone(phone)) {
            return reply("10000", "手机号格式不正确", null);
        }
        if (has(s.account.phone)) {
            return reply("10007", "当前账号已绑定手机号", null);
        }
        Account owner = find(phone);
        if (owner != null && owner != s.account) {
            return reply("10007", "该手机号已绑定其他账号", null);
        }
        if (!checkCode(phone, p.get("code"))) {
            return badCode();
        }
        s.account.phone = phone;
        return reply("0", "绑定成功", userJson(s));
    }

    private Object bindIdentity(Session s, Map<String, String> p) {
        if (!has(p, "realName") || !has(p, "idCard")) {
            return reply("10000", "请输入正确的姓名和身份证号", null);
        }
        return reply("0", "实名认证成功", null);
    }

    private Object addGuarder(Session s, Map<String, String> p) {
        if (!has(p, "birth")) {
            return reply("10000", "请输入监护人出生日期", null);
        }
        if (!checkCode(p.get("phone"), p.get("code"))) {
            return badCode();
        }
        return reply("0", "监护人信息提交成功", null);
    }

    private Object verifyCode(Session s, Map<String, String> p) {
        String phone = has(p, "phone") ? p.get("phone") : s.account.phone;
        if (!checkCode(phone, p.get("code"))) {
            return badCode();
        }
        return reply("0", "验证成功", userJson(s));
    }

    private Object cancelDestroy(Session s, Map<String, String> p) {
        s.account.destroyStatus = "0";
        return reply("0", "已撤销账号注销申请", userJson(s));
    }

    private Object activate(Session s, Map<String, String> p) {
        if (!has(p, "key")) {
            return reply("10000", "请输入激活码", null);
        }
        if (!mActivationKeys.remove(p.get("key"))) {
            return reply("10002", "激活码无效", null);
        }
        return reply("0", "激活成功", null);
    }

    /*********************************************************************************************
     * 上报、广告、支付、页面、IP
     */

    private Object report(Map<String, String> p) {
        return reply("0", "ok", null);
    }

    private Object roleReport(Map<String, String> p) {
        String kind = p.get("kind");
        if (!"login".equals(kind) && !"createRole".equals(kind) && !"levelUp".equals(kind)) {
            return reply("10000", "未知的上报类型：" + kind, null);
        }
        return reply("0", "上报成功", null);
    }

    private Object adConfig(Map<String, String> p) {
        if (!has(p, "game")) {
            return reply("10000", "缺少游戏标识", null);
        }
        String unit = p.get("game") + "_" + (has(p, "channelNo") ? p.get("channelNo") : "0");
        JsonObject m = new JsonObject();
        m.addProperty("appid", md5(p.get("game")).substring(0, 8).toLowerCase());
        m.addProperty("reward", unit + "_reward");
        m.addProperty("interstitial", unit + "_interstitial");
        if (mAdIds != null) {
            m.addProperty("appid", mAdIds[0]);
            m.addProperty("reward", mAdIds[1]);
            m.addProperty("interstitial", mAdIds[2]);
        }
        JsonObject data = new JsonObject();
        data.add("m", m);
        return reply("0", "ok", data.toString());
    }

    private Object payOrder(Session s, Map<String, String> p) {
        String orderId = "P" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (++mOrderNo);
        JsonObject data = new JsonObject();
        data.addProperty("orderId", orderId);
        data.addProperty("paid", mPaid);
        data.addProperty("payStatus", mPaid ? "1" : "0");
        return reply("0", mPaid ? "支付成功" : "订单已创建，等待支付", data.toString());
    }

    /** 微信预下单: 明文 JSON, 供 PayReq 使用 */
    private Object wechatPreorder(Map<String, String> p) {
        JsonObject json = new JsonObject();
        double cost;
        try {
            cost = Double.parseDouble(p.get("cost"));
        } catch (Exception e) {
            cost = -1;
        }
        if (cost <= 0) {
            json.addProperty("retcode", "-1");
            json.addProperty("retmsg", "金额无效：" + p.get("cost"));
            return json.toString();
        }
        String prepayId = "wx" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + hex(8);
        Map<String, String> fields = new TreeMap<>();
        fields.put("appid", WX_APP_ID);
        fields.put("partnerid", WX_PARTNER_ID);
        fields.put("prepayid", prepayId);
        fields.put("noncestr", hex(16));
        fields.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        fields.put("package", "Sign=WXPay");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            json.addProperty(e.getKey(), e.getValue());
        }
        json.addProperty("sign", md5(sb.append("key=").append(WX_PAY_KEY).toString()));
        return json.toString();
    }

    private Object helpPage(Map<String, String> p) {
        return html("客服中心", p);
    }

    private Object page(Map<String, String> p) {
        String name = mExchange.getRequestURI().getPath().substring("/page/".length());
        Map<String, String> titles = new HashMap<>();
        titles.put("agreement", "用户协议");
        titles.put("privacy", "隐私政策");
        titles.put("collection", "个人信息收集清单");
        titles.put("thirdParty", "第三方信息共享清单");
        titles.put("download", "星河App下载");
        return html(titles.containsKey(name) ? titles.get(name) : name, p);
    }

    private String html(String title, Map<String, String> p) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(title)).append("</title></head><body><h3>").append(escape(title)).append("</h3>");
        for (Map.Entry<String, String> e : p.entrySet()) {
            sb.append("<p>").append(escape(e.getKey())).append("：").append(escape(e.getValue())).append("</p>");
        }
        return sb.append("</body></html>").toString();
    }

    private Object ip(Map<String, String> p) {
        JsonObject json = new JsonObject();
        json.addProperty("ip", mExchange.getRemoteAddress().getAddress().getHostAddress());
        return json.toString();
    }

    private Object ipBackup(Map<String, String> p) {
        JsonObject json = new JsonObject();
        json.addProperty("cip", mExchange.getRemoteAddress().getAddress().getHostAddress());
        json.addProperty("cname", "local");
        return "var returnCitySN = " + json + ";";
    }

    /** 分享图: 64x64 纯色 PNG */
    private Object sharePng(Map<String, String> p) throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x3F, 0x8C, 0xD8));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /*********************************************************************************************
     * 工具
     */

    private String login(Account a, Map<String, String> p, String mode) {
        if (a.banned) {
            return banned();
        }
        return reply("0", "登录成功", userJson(newSession(a, p, mode)));
    }

    private String expired() {
        return reply("10004", "登录已失效，请重新登录", null);
    }

    private String badCode() {
        return reply("10002", "验证码错误或已失效", null);
    }

    private String noAccount() {
        return reply("10006", "账号不存在，请检查后重试", null);
    }

    private String banned() {
        return reply("10003", "该账号已被封禁，如有疑问请联系客服", null);
    }

    /** 须登录的接口: 按 sid (+ token / loginAccess / username) 找会话, 失效答 10004 */
    private void member(String path, final MemberHandler h) {
        mRoutes.put(path, new Handler() {
            @Override
            public Object handle(Map<String, String> p) throws Exception {
                Session s = session(p);
                return s == null ? expired() : h.handle(s, p);
            }
        });
    }

    private Session newSession(Account a, Map<String, String> p, String mode) {
        Session s = new Session();
        s.sid = hex(16);
        s.token = hex(16);
        s.loginAccess = hex(8);
        s.serial = has(p, "serial") ? p.get("serial") : "unknown";
        s.loginMode = mode;
        s.account = a;
        mSessions.put(s.sid, s);
        touchDevice(a, s.serial, null);
        return s;
    }

    private void touchDevice(Account a, String serial, String name) {
        Map<String, String> d = a.devices.get(serial);
        if (d == null) {
            d = new LinkedHashMap<>();
            d.put("deviceId", serial);
            d.put("deviceName", "Android设备");
            d.put("os", "1");
            a.devices.put(serial, d);
        }
        if (has(name)) {
            d.put("deviceName", name);
        }
        d.put("lastLoginTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
    }

    /** 按 sid 找会话; 带了 token / loginAccess / username 时须一致 */
    private Session session(Map<String, String> p) {
        Session s = mSessions.get(p.get("sid"));
        if (s == null
                || (has(p, "token") && !p.get("token").equals(s.token))
                || (has(p, "loginAccess") && !p.get("loginAccess").equals(s.loginAccess))
                || (has(p, "username") && find(p.get("username")) != s.account)) {
            return null;
        }
        return s;
    }

    /** UserBean JSON */
    private String userJson(Session s) {
        Account a = s.account;
        JsonObject u = new JsonObject();
        u.addProperty("username", a.username);
        u.addProperty("userpwd", "");
        u.addProperty("sid", s.sid);
        u.addProperty("token", s.token);
        u.addProperty("loginAccess", s.loginAccess);
        u.addProperty("loginMode", s.loginMode);
        u.addProperty("loginReportAction", s.loginMode);
        u.addProperty("status", "1");
        u.addProperty("isSetPwd", has(a.password) ? 1 : 0);
        u.addProperty("bind", has(a.phone) ? "1" : "0");
        u.addProperty("phone", has(a.phone) ? a.phone : "");
        u.addProperty("userDestroyStatus", a.destroyStatus);
        JsonObject clientConfig = new JsonObject();
        clientConfig.addProperty("deviceMange", "1");
        u.add("clientConfig", clientConfig);
        return u.toString();
    }

    private String reply(String status, String message, String dataJson) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        json.addProperty("message", message);
        json.addProperty("data", dataJson == null ? "" : AesUtil.aesEncrypt(dataJson));
        return json.toString();
    }

    /** 按用户名或手机号 (可带 "(86)" 区号) 找账号 */
    private Account find(String name) {
        if (!has(name)) {
            return null;
        }
        Account a = mAccounts.get(name);
        if (a != null) {
            return a;
        }
        for (Account one : mAccounts.values()) {
            if (has(one.phone) && bare(one.phone).equals(bare(name))) {
                return one;
            }
        }
        return null;
    }

    /** 存储的密码 (明文或 DES 密文) 与请求的密码 (明文或 DES 密文) 是否一致 */
    private boolean passwordMatches(String stored, String given) {
        return has(stored) && has(given)
                && (stored.equals(given) || DesUtil.encrypt(stored).equals(given) || DesUtil.encrypt(given).equals(stored));
    }

    private static String bare(String phone) {
        return phone == null ? "" : phone.trim().replaceFirst("^\\(\\d+\\)", "");
    }

    private static boolean isPhone(String name) {
        return bare(name).matches("1\\d{10}");
    }

    private static String mask(String phone) {
        String p = bare(phone);
        return p.length() < 7 ? p : p.substring(0, 3) + "****" + p.substring(p.length() - 4);
    }

    private static boolean has(Map<String, String> p, String key) {
        return has(p.get(key));
    }

    private static boolean has(String s) {
        return s != null && s.trim().length() > 0 && !"null".equals(s.trim());
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) {
                sb.append(String.format("%02X", x & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
