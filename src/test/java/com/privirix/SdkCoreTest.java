/*
 * Checks the SDK core piece by piece: ChannelDelegate's direct answers, role reports, the web view
 * dialog, DeviceIpHelper, CommonHttpService, BaseHttpRequest, and the PreCheck and AesUtil
 * helpers. Asynchronous APIs are observed through Got, which keeps every value a callback receives
 * and whether each one arrived on the main looper. Outgoing traffic is checked against the
 * requests PlatformServer records per path. Singletons and config edited by a test are put back in
 * finally blocks so later tests see the normal setup.
 */
package com.privirix;

import static com.privirix.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ChannelDelegate;
import com.pritatix.platform.PlatformServer;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.business.helper.DeviceIpHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.http.BaseHttpRequest;
import com.pritatix.sdk.util.AesUtil;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PropertiesUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The channel SDK core, through ChannelDelegate and the SDK's own classes. */
@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {

    /** Collects what a callable is handed (null included), on the thread it is called. */
    static class Got<T> implements Callable<T> {
        /**
         * Every value passed to call, in arrival order, null included.
         */
        final List<T> all = new ArrayList<>();
        /**
         * Starts true and is ANDed on each call, so a single call off the main looper leaves it
         * false for good.
         */
        boolean mainThread = true;

        @Override
        public void call(T param) {
            mainThread &= Looper.myLooper() == Looper.getMainLooper();
            all.add(param);
        }

        /**
         * Polls until at least one value has arrived and returns the latest one.
         */
        T await() {
            waitFor(() -> all.size() > 0);
            return all.get(all.size() - 1);
        }
    }

    private static PlatformServer server() {
        return PlatformServer.get();
    }

    private static String base() {
        // The login URL is the base for all server paths. Its ":18080" port is swapped for ":1"
        // below to get a refused connection.
        return SdkConfigManager.getInstance().getLoginUrl();
    }

    @Test
    public void initTellsLuaAndPropertiesAnswer() throws Exception {
        TestSupport.start();
        // The init callback reaches Lua with an empty payload.
        assertEquals("", TestSupport.heard("onPritaTixSdkInited"));
        assertEquals("10001", ChannelDelegate.getChannelType());
        assertEquals("official", ChannelDelegate.getMedia());
        // With exitGame set to "1" confirm-exit is on, and with "true" it is off. The shared
        // static Properties value is restored in finally.
        assertTrue(ChannelDelegate.isConfirmExit());
        Field f = PropertiesUtil.class.getDeclaredField("sProperties");
        f.setAccessible(true);
        Properties p = (Properties) f.get(null);
        try {
            p.setProperty("exitGame", "true");
            assertFalse(ChannelDelegate.isConfirmExit());
        } finally {
            p.setProperty("exitGame", "1");
        }
    }

    @Test
    public void deviceInfoIsThisDevice() throws Exception {
        Activity activity = TestSupport.start();
        JSONObject info = new JSONObject(ChannelDelegate.getDeviceInfo());
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals(Build.BRAND, info.getString("brand"));
        assertEquals(Build.VERSION.RELEASE, info.getString("osVersion"));
        assertEquals(SdkConfigManager.getInstance().getLtDeviceUUID(activity), info.getString("deviceUUID"));
        // Every field of getDeviceInfo is also available by name through getDeviceInfoByType, and
        // an unknown name gives "".
        assertTrue(info.getString("serial").length() > 0);
        assertEquals("1.0.0", info.getString("appVersion"));
        assertEquals("1.0.0", ChannelDelegate.getDeviceInfoByType("appVersion"));
        assertEquals(Build.MODEL, ChannelDelegate.getDeviceInfoByType("model"));
        assertEquals(info.getString("serial"), ChannelDelegate.getDeviceInfoByType("serial"));
        assertEquals("", ChannelDelegate.getDeviceInfoByType("noSuchFact"));
    }

    @Test
    public void encryptMobileCookieDependsOnCookieAndTime() {
        TestSupport.start();
        String a = ChannelDelegate.encryptMobileCookie("uid=42;sid=abc", "1700000000");
        assertTrue(a.length() > 0);
        assertNotEquals("uid=42;sid=abc", a);
        // The same cookie and time always give the same output, and changing either one changes
        // it.
        assertEquals(a, ChannelDelegate.encryptMobileCookie("uid=42;sid=abc", "1700000000"));
        assertNotEquals(a, ChannelDelegate.encryptMobileCookie("uid=42;sid=abc", "1700000001"));
        assertNotEquals(a, ChannelDelegate.encryptMobileCookie("uid=43;sid=abc", "1700000000"));
    }

    @Test
    public void roleReportsReachTheStandInAndBadJsonIsLogged() throws Exception {
        TestSupport.start();
        // After logout the login report is sent with username "". After setLoginUser the next two
        // reports carry that user.
        PritatixUserManager.getInstance().logout();
        List<String> kinds = new ArrayList<>();
        String role = "{\"roleId\":\"r1\",\"roleName\":\"星河\",\"roleLevel\":3}";
        ChannelDelegate.loginReport(role);
        waitFor(() -> server().requests("/report/role").size() == 1);
        UserBean user = new UserBean();
        user.setUsername("roleuser");
        PritatixUserManager.getInstance().setLoginUser(user);
        ChannelDelegate.createRoleReport(role);
        waitFor(() -> server().requests("/report/role").size() == 2);
        ChannelDelegate.levelUpReport(role);
        waitFor(() -> server().requests("/report/role").size() == 3);
        List<Map<String, String>> got = server().requests("/report/role");
        for (Map<String, String> one : got) {
            kinds.add(one.get("kind"));
            assertEquals("r1", new JSONObject(one.get("role")).getString("roleId"));
            assertEquals("星河", new JSONObject(one.get("role")).getString("roleName"));
        }
        // Each report method sends its own kind to /report/role along with the role JSON as
        // passed.
        assertEquals(List.of("login", "createRole", "levelUp"), kinds);
        assertEquals("", got.get(0).get("username"));
        assertEquals("roleuser", got.get(1).get("username"));
        assertEquals("roleuser", got.get(2).get("username"));

        // Malformed role JSON is logged at ERROR under ChannelDelegate and sends no request, so
        // the count stays at three.
        ChannelDelegate.levelUpReport("{roleId:");
        waitFor(() -> ShadowLog.getLogsForTag("ChannelDelegate").stream()
                .anyMatch(l -> l.type == Log.ERROR && l.msg.startsWith("levelUpReport Exception:")));
        assertEquals(3, server().requests("/report/role").size());
    }

    @Test
    public void showWebViewOpensTheUrl() {
        TestSupport.start();
        String url = base() + "/page/agreement?from=lua";
        ChannelDelegate.showWebView("{\"url\":\"" + url + "\"}");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The web view is the first child of the dialog's content view, and it loaded the URL
        // exactly as given, query included.
        WebView webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void deviceIpAsyncAndSyncWithEachEncoding() throws Exception {
        Activity activity = TestSupport.start();
        List<Got<String>> got = List.of(new Got<>(), new Got<>(), new Got<>());
        // Type "0" is answered with the plain IP, "1" with aesEncrypt(ip), and "2" with
        // aesEncrypt(ip, false).
        for (int type = 0; type < 3; type++) {
            // an application context is answered on the main thread too
            DeviceIpHelper.getInstance().getDeviceIPAsync(type == 2 ? activity.getApplicationContext() : activity, String.valueOf(type), got.get(type));
        }
        JSONObject plain = new JSONObject(got.get(0).await());
        assertTrue(got.get(0).mainThread);
        assertEquals("xinghe", server().requests("/ip/myip").get(0).get("game"));
        assertEquals("0", plain.getString("isDefaultIP"));
        assertEquals("127.0.0.1", plain.getString("ip"));
        assertEquals(AesUtil.aesEncrypt("127.0.0.1"), new JSONObject(got.get(1).await()).getString("ip"));
        assertEquals(AesUtil.aesEncrypt("127.0.0.1", false), new JSONObject(got.get(2).await()).getString("ip"));
        assertTrue(got.get(2).mainThread);
        // The sync call returns the same JSON as the async one, and an empty type is answered like
        // type "0".
        assertEquals(got.get(1).await(), DeviceIpHelper.getInstance().getDeviceIPSync("1"));
        assertEquals(got.get(0).await(), DeviceIpHelper.getInstance().getDeviceIPSync(""));
    }

    /** A fresh helper built from a deviceIp config of the test's own (the shared config is put back). */
    private static DeviceIpHelper helper(String sw, String ipUrl, String backupUrl, String defaultIp) throws Exception {
        Field f = SdkConfigManager.class.getDeclaredField("mConfig");
        f.setAccessible(true);
        JSONObject plugs = ((JSONObject) f.get(SdkConfigManager.getInstance())).getJSONObject("plugConfig");
        Object old = plugs.get("deviceIp");
        plugs.put("deviceIp", new JSONObject().put("switch", sw).put("ipUrl", ipUrl)
                .put("backupUrl", backupUrl).put("defaultIp", defaultIp));
        try {
            return new DeviceIpHelper();
        } finally {
            plugs.put("deviceIp", old);
        }
    }

    @Test
    public void deviceIpSwitchOffBackupUrlAndDefaultIp() throws Exception {
        Activity activity = TestSupport.start();
        Got<String> off = new Got<>();
        helper("0", base() + "/ip/myip", base() + "/ip/backup", "10.9.8.7").getDeviceIPAsync(activity, "0", off);
        // With switch "0" the callback runs before getDeviceIPAsync returns, with isDefaultIP "1"
        // and the configured default IP.
        assertEquals(1, off.all.size()); // answered at once, no request
        assertEquals("{\"isDefaultIP\":\"1\",\"ip\":\"10.9.8.7\"}", off.all.get(0));

        Got<String> backup = new Got<>();
        // When ipUrl has no answer the backupUrl is asked once, and its IP counts as not default.
        helper("1", base() + "/ip/none", base() + "/ip/backup", "").getDeviceIPAsync(activity, "0", backup);
        assertEquals("{\"isDefaultIP\":\"0\",\"ip\":\"127.0.0.1\"}", backup.await());
        assertEquals(1, server().requests("/ip/backup").size());

        DeviceIpHelper none = helper("1", base() + "/ip/none", base() + "/ip/none", "");
        Got<String> def = new Got<>();
        none.getDeviceIPAsync(activity, "0", def);
        assertEquals("{\"isDefaultIP\":\"1\",\"ip\":\"127.0.0.1\"}", def.await());
        Got<String> defEnc = new Got<>();
        none.getDeviceIPAsync(activity, "1", defEnc);
        assertEquals("{\"isDefaultIP\":\"1\",\"ip\":\"\"}", defEnc.await());
        assertEquals("{\"isDefaultIP\":\"1\",\"ip\":\"\"}", none.getDeviceIPSync("2"));
    }

    @Test
    public void initLooksUpIpv4AndIpv6AndReportsIpv6() throws Exception {
        TestSupport.start();
        // Start-up looks up the IPv4 address with project "xinghe", and getIpv4 then returns the
        // server's answer.
        waitFor(() -> server().requests("/ip/v4").size() > 0);
        assertEquals("xinghe", server().requests("/ip/v4").get(0).get("project"));
        waitFor(() -> "127.0.0.1".equals(DeviceIpHelper.getInstance().getIpv4()));

        // The IPv6 lookup sends project and channelNo. Its get_ipv6 report has element_name
        // "success", echoes the request's isActivate, and carries the IPv6 address in fail_reason.
        waitFor(() -> server().requests("/report/sdk").stream().anyMatch(r -> "get_ipv6".equals(r.get("event"))));
        Map<String, String> v6 = server().requests("/ip/v6").get(0);
        assertEquals("xinghe", v6.get("project"));
        assertEquals("10001", v6.get("channelNo"));
        Map<String, String> report = server().requests("/report/sdk").stream()
                .filter(r -> "get_ipv6".equals(r.get("event"))).findFirst().get();
        assertEquals("success", report.get("element_name"));
        assertEquals(v6.get("isActivate"), report.get("is_activate"));
        assertEquals(DeviceIpHelper.getInstance().getIpv6(), report.get("fail_reason"));
        assertTrue(report.get("fail_reason").contains(":"));
        assertEquals("xinghe", report.get("game"));
        // initIPv4 itself sends no report: only get_ipv6 events reach /report/sdk from DeviceIpHelper
    }

    @Test
    public void commonHttpServicePostsAndHandsBackTheAnswer() throws Exception {
        Activity activity = TestSupport.start();
        // An account with a phone number, which is why the bind status below reads true.
        server().addAccount("csuser", "13800000001", "pw123456");
        CommonHttpService api = CommonHttpService.getInstance();
        UserBean in = new UserBean();
        in.setUsername("csuser");
        in.setUserpwd("pw123456");
        Got<BaseBean> login = new Got<>();
        api.userNamePwdLogin(activity, in, login);
        BaseBean bean = login.await();
        assertTrue(login.mainThread);
        assertEquals("0", bean.getStatus());
        // The password login request carries the username together with game, channelNo and media
        // from the config.
        Map<String, String> sent = server().requests("/sdk/v3-3/pwd_login.do").get(0);
        assertEquals("csuser", sent.get("username"));
        assertEquals("xinghe", sent.get("game"));
        assertEquals("10001", sent.get("channelNo"));
        assertEquals("official", sent.get("media"));
        // The response data is the user JSON, whose token the following calls send.
        UserBean user = JsonUtil.getInstance().fromJson(bean.getData(), UserBean.class);
        assertEquals("csuser", user.getUsername());

        Got<BaseBean> bind = new Got<>();
        api.getPhoneBindStatus(activity, user, false, bind);
        assertEquals(true, new JSONObject(bind.await().getData()).getBoolean("isBind"));
        assertEquals(user.getToken(), server().requests("/sdk/v3/phone/get_bind_status").get(0).get("token"));

        Got<Object> notice = new Got<>();
        api.getNotice(activity, user, notice);
        // getNotice hands back the raw response text, whose data field stays AES-encrypted.
        JSONObject text = new JSONObject((String) notice.await());
        assertEquals("0", text.getString("status"));
        assertTrue(AesUtil.decrypt(text.getString("data")).contains("notices"));

        Got<Object> qualify = new Got<>();
        api.toggleShowAuthLogin(activity, user, false, qualify);
        // toggleShowAuthLogin answers a Boolean rather than a BaseBean.
        assertEquals(Boolean.TRUE, qualify.await());

        Got<Object> auth = new Got<>();
        api.authLogin(activity, "QR-1", user, false, auth);
        BaseBean authBean = (BaseBean) auth.await();
        assertEquals("0", authBean.getStatus());
        // authLogin echoes the code it was given in the response data.
        assertEquals("QR-1", new JSONObject(authBean.getData()).getString("authCode"));

        // no user: the tip shown first is dismissed and the caller hears the failure
        Got<Object> noUser = new Got<>();
        // With a null user, authLogin answers status "-1001" and toggleShowAuthLogin answers
        // FALSE. In both cases the tip dialog is already dismissed when the callback arrives.
        api.authLogin(activity, "QR-2", null, true, noUser);
        assertEquals("-1001", ((BaseBean) noUser.await()).getStatus());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Got<Object> noQualify = new Got<>();
        api.toggleShowAuthLogin(activity, null, true, noQualify);
        assertEquals(Boolean.FALSE, noQualify.await());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Got<Object> down = new Got<>();
        // A path the server does not serve answers status "-1" with HttpUtils.NETWORK_ERROR_MSG.
        api.verifyOneClickLogin(activity, base() + "/sdk/no_such.do", new HashMap<>(), down);
        BaseBean failed = (BaseBean) down.await();
        assertEquals("-1", failed.getStatus());
        assertEquals(HttpUtils.NETWORK_ERROR_MSG, failed.getMessage());
    }

    @Test
    public void preCheckCountsTheTextNullOnlyInIsAnyBlankOrNull() {
        // isAnyBlankOrNull treats the literal text "null" as blank, which also catches
        // String.valueOf(null). isAnyBlank does not treat "null" as blank, and neither method
        // matches "nullable".
        assertTrue(PreCheck.isAnyBlankOrNull("null"));
        assertTrue(PreCheck.isAnyBlankOrNull(String.valueOf((Object) null)));
        assertTrue(PreCheck.isAnyBlankOrNull("a", " "));
        assertTrue(PreCheck.isAnyBlankOrNull("a", null));
        assertFalse(PreCheck.isAnyBlankOrNull("a", "nullable"));
        assertFalse(PreCheck.isAnyBlank("null"));
        assertTrue(PreCheck.isAnyBlank("a", ""));
        assertTrue(PreCheck.isAnyBlank((String) null));
        assertFalse(PreCheck.isAnyBlank("a", "b"));
    }

    @Test
    public void aesRoundTripAndBadInput() {
        String x = "{\"ip\":\"127.0.0.1\",\"名\":\"星河 ~?>\"}";
        // Round trips keep non-ASCII text and punctuation. Both decrypt and aesDecrypt read
        // aesEncrypt's output, and decrypt also reads aesEncrypt(x, false).
        assertEquals(x, AesUtil.decrypt(AesUtil.aesEncrypt(x)));
        assertEquals(x, AesUtil.aesDecrypt(AesUtil.aesEncrypt(x)));
        assertEquals(x, AesUtil.decrypt(AesUtil.aesEncrypt(x, false)));
        assertNotEquals(x, AesUtil.aesEncrypt(x));
        // Empty, null and undecryptable input all give "" rather than an exception.
        assertEquals("", AesUtil.aesEncrypt(""));
        assertEquals("", AesUtil.decrypt(""));
        assertEquals("", AesUtil.aesDecrypt(""));
        assertEquals("", AesUtil.decrypt(null));
        assertEquals("", AesUtil.decrypt("not a cipher text!"));
        assertEquals("", AesUtil.aesDecrypt("AAAAAAAA"));
    }

    @Test
    public void baseHttpRequestDecryptsAndReportsFailures() throws Exception {
        Activity activity = TestSupport.start();
        Map<String, Object> params = new HashMap<>();
        params.put("game", "xinghe");
        params.put("channelNo", "10001");
        Got<BaseBean> ok = new Got<>();
        // With the tip flag true a dialog shows while the request runs and is dismissed before the
        // callback. getData is the decrypted form of the raw response's data field.
        BaseHttpRequest.getInstance().memberRequest(activity, true, SdkConfigManager.getInstance().getUrlApi("adConfig"), params, ok);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        BaseBean bean = ok.await();
        assertFalse(tip.isShowing());
        assertTrue(ok.mainThread);
        assertEquals("0", bean.getStatus());
        assertEquals("ok", bean.getMessage());
        assertTrue(new JSONObject(bean.getData()).getJSONObject("m").getString("reward").startsWith("xinghe_10001"));
        JSONObject raw = new JSONObject(bean.getOriginalResponse());
        assertEquals(bean.getData(), AesUtil.decrypt(raw.getString("data")));

        Got<BaseBean> empty = new Got<>();
        params.put("kind", "login");
        BaseHttpRequest.getInstance().loginRequest(activity, false, SdkConfigManager.getInstance().getUrlApi("roleReport"), params, empty);
        // An answer with empty data gives getData "".
        assertEquals("", empty.await().getData());

        Got<BaseBean> html = new Got<>();
        BaseHttpRequest.getInstance().loginRequest(activity, false, SdkConfigManager.getInstance().getUrlApi("helper"), params, html);
        // For the helper URL the callback receives null instead of a bean.
        assertNull(html.await());

        Got<BaseBean> refused = new Got<>();
        // Port 1 refuses the connection. The bean then has status "-1", NETWORK_ERROR_MSG as both
        // message and original response, and data "".
        BaseHttpRequest.getInstance().memberRequest(activity, false, base().replace(":18080", ":1"), params, refused);
        BaseBean fail = refused.await();
        assertEquals("-1", fail.getStatus());
        assertEquals(HttpUtils.NETWORK_ERROR_MSG, fail.getMessage());
        assertEquals("", fail.getData());
        assertEquals(HttpUtils.NETWORK_ERROR_MSG, fail.getOriginalResponse());
    }
}
