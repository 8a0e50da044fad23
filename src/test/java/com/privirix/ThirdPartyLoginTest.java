/*
 * Exercises WeChat and QQ sign-in and share, and the TapTap login with its account-binding
 * screens, against the local PlatformServer. Each test starts with begin(), which resets the login
 * state and starts the host, and then reads Lua's callbacks from the log through heard. The server
 * is used both to seed accounts, bindings, bans and SMS modes, and to read back the request
 * parameters the client sent. WeChat answers are injected by launching WXEntryActivity with a
 * hand-built OpenSDK bundle. The TapTap tests chain tapAs, enterAccount, codeScreen and
 * submitCode, and each step waits for the next dialog type before acting.
 */
package com.privirix;

import static com.privirix.TestSupport.heard;
import static com.privirix.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ChannelDelegate;
import com.pritatix.platform.PlatformServer;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.dialog.*;
import com.pritatix.sdk.dialog.DialogStack;
import com.privirix.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** WeChat / QQ sign-in and share, and the TapTap login with its account binding. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest {
    /**
     * The Lua callback name for every login result in this class, whether success or failure;
     * login() waits for it.
     */
    private static final String LOGIN = "onPritatixLoginCallBack";
    private MainActivity activity;
    /**
     * Tests seed this server only after begin(), because begin's TestSupport.start calls reset()
     * on the server that PlatformServer.start() returns.
     */
    private final PlatformServer server = PlatformServer.start();

    /**
     * The user manager and dialog stack come from getInstance() and outlive a single activity, so
     * a user or stacked dialogs left by an earlier test would otherwise leak into this one.
     */
    private void begin() {
        PritatixUserManager.getInstance().logout();
        DialogStack.getInstance().clear();
        activity = TestSupport.start();
    }

    /**
     * Returns the latest argument, not the first, so calling it again after a newer answer arrives
     * gives the newer one; waitFor fails the test if nothing is heard within ten seconds.
     */
    private String login() {
        waitFor(() -> heard(LOGIN) != null);
        return heard(LOGIN);
    }

    /**
     * Builds the same extras bundle the OpenSDK reads from an incoming answer and launches
     * WXEntryActivity with it, as if WeChat had replied.
     */
    private void deliverWechat(int errCode, String code) throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = "pritatix_wx_login";
        Bundle b = new Bundle();
        resp.toBundle(b);
        String content = "weixin://sendresp?appid=wx0000000000000000";
        b.putString("wx_token_key", "com.tencent.mm.openapi.token");
        b.putString("_mmessage_content", content);
        b.putInt("_mmessage_sdkVersion", 1);
        b.putString("_mmessage_appPackage", "com.tencent.mm");
        // The checksum is computed from the same content string, SDK version 1 and package written
        // above, so those three values must stay in step.
        b.putByteArray("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, 1, "com.tencent.mm"));
        b.putInt("_wxapi_command_type", 1);
        // setup() takes the activity through create, start and resume, which is where the entry
        // activity handles the intent.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtras(b)).setup();
    }

    @Test
    public void wxLoginFailsWithoutWechatAndAnAuthorizationAnswerLogsIn() throws Exception {
        begin();
        // WeChat is not installed under Robolectric, so wxLogin answers at once with the
        // not-installed message; the first argument only labels a failed assertion.
        ChannelDelegate.wxLogin();
        assertTrue(login(), login().contains("未安装微信"));

        // Error code -2 is a cancelled authorization: Lua hears the cancel message and no request
        // reaches wx_login.do.
        deliverWechat(-2, null);
        assertTrue(login().contains("取消微信授权"));
        assertEquals(0, server.requests("/sdk/v3-3/wx_login.do").size());

        // Code 0 with a code sends it to wx_login.do; the answer arrives on the main looper, so
        // the test waits for the WechatLogin result instead of reading it at once.
        deliverWechat(0, "authcode1");
        waitFor(() -> login().contains("WechatLogin"));
        assertTrue(login().contains("\"status\":\"0\""));
        assertEquals("authcode1", server.requests("/sdk/v3-3/wx_login.do").get(0).get("code"));
        assertNotNull(PritatixUserManager.getInstance().getLoginUser());
    }

    @Test
    public void qqLoginLogsIn() {
        begin();
        ChannelDelegate.qqLogin();
        assertTrue(login().contains("\"status\":\"0\""));
        assertTrue(login().contains("QQLogin"));
        assertEquals(1, server.requests("/sdk/v3-3/qq_login.do").size());
        // The name Lua hears is "qq_" followed by the openId the client sent, so both are tied to
        // the same recorded request.
        assertTrue(login().contains("qq_" + server.requests("/sdk/v3-3/qq_login.do").get(0).get("openId")));
    }

    @Test
    public void qqShareOfContentAndPhotoSucceedsAndAMissingImageSharesNothing() throws Exception {
        begin();
        // Lua hears the shareType back as the success value, so each step waits for its own type;
        // "3" here and "4" below.
        ChannelDelegate.qqShare("{\"shareType\":3,\"scene\":\"0\",\"title\":\"标题\",\"desc\":\"说明\"}");
        waitFor(() -> "3".equals(heard("onQQShareSucc")));

        // WRITABLE_PATH is private and static, so it is read reflectively; the image is written
        // there so a share can name it relatively as "shot.png". Three arbitrary bytes are enough
        // for this share to succeed.
        Field f = ChannelDelegate.class.getDeclaredField("WRITABLE_PATH");
        f.setAccessible(true);
        File dir = new File((String) f.get(null));
        dir.mkdirs();
        Files.write(new File(dir, "shot.png").toPath(), new byte[] {1, 2, 3});
        ChannelDelegate.qqShare("{\"shareType\":4,\"scene\":\"0\",\"image\":\"shot.png\"}");
        waitFor(() -> "4".equals(heard("onQQShareSucc")));

        // none.png was never written; after a second of looper time the last success is still "4",
        // so this share reported nothing.
        ChannelDelegate.qqShare("{\"shareType\":5,\"scene\":\"0\",\"image\":\"none.png\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("4", heard("onQQShareSucc"));
    }

    private boolean sendReqFailed() {
        // Detects a failed send through the log line the OpenSDK writes under its own tag.
        return ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(l -> l.msg.startsWith("sendReq failed"));
    }

    @Test
    public void wechatShareReachesTheOpenSdkAndAMissingMediaTagAborts() {
        begin();
        ChannelDelegate.wechatShare("{\"shareType\":1,\"scene\":\"0\",\"title\":\"t\",\"desc\":\"d\"}");
        // The share without a mediaTag is checked after one idle pass; the one with a mediaTag is
        // waited for until the OpenSDK logs its failed send, and after that no share success
        // reaches Lua.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sendReqFailed());
        ChannelDelegate.wechatShare("{\"shareType\":1,\"scene\":\"0\",\"title\":\"t\",\"desc\":\"d\",\"mediaTag\":\"m\"}");
        waitFor(this::sendReqFailed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(heard("onWechatShareSucc"));
    }

    // ------------------------------------------------------------------ TapTap

    private View view(Dialog d, String id) {
        // Layout ids are looked up by name at runtime through the activity's resources and package
        // name.
        return d.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    private void click(Dialog d, String id) {
        // Advances the main looper's clock by 700 ms before each click, so anything posted with a
        // delay in that window runs first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        view(d, id).performClick();
    }

    /**
     * Stores the unionId where the TapTap login reads it, opens the login screen, presses the
     * TapTap entry and confirms the alert that appears.
     */
    private void tapAs(String unionId) {
        activity.getSharedPreferences("taptap_account", Context.MODE_PRIVATE).edit().putString("unionId", unionId).commit();
        ChannelDelegate.login();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginIndexDialog);
        click(ShadowDialog.getLatestDialog(), "lt_tap_login");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * For a unionId with no binding, the account-input dialog opens; the account is typed and
     * submitted, and the dialog is returned so a test can retype into it.
     */
    private Dialog enterAccount(String unionId, String account) {
        tapAs(unionId);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TapBindInputAccountDialog);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) view(d, "et_content")).setText(account);
        click(d, "lt_btn_submit");
        return d;
    }

    private Dialog codeScreen(String account) {
        // The unionId is derived from the account, for example "u-binder", so each test's TapTap
        // identity starts out unbound.
        enterAccount("u-" + account, account);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PhoneCodeVerifyDialog);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Fills the code field and presses the code submit button, with the same 700 ms wait as every
     * click.
     */
    private void submitCode(Dialog d, String code) {
        ((EditText) view(d, "lt_et_code")).setText(code);
        click(d, "lt_btn_code_submit");
    }

    @Test
    public void tapLoginAsksForTheAgreementFirstThenABoundAccountLogsIn() {
        begin();
        // The account and its binding to "u1" are added after begin(), which resets the server.
        server.addAccount("tapper", "13800000001", "pw");
        server.bindTap("u1", "tapper");
        activity.getSharedPreferences("taptap_account", Context.MODE_PRIVATE).edit().putString("unionId", "u1").commit();
        ChannelDelegate.login();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginIndexDialog);
        Dialog index = ShadowDialog.getLatestDialog();
        click(index, "lt_tap_login");
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // Declining the alert must not send any taptap_login request, even after a second of
        // looper time.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, server.requests("/sdk/v3-3/taptap_login.do").size());

        // Ticking the agreement box and clicking again shows no new alert, since the latest alert
        // is still the earlier one, and the login goes straight through and closes the index
        // dialog.
        view(index, "lt_cb_agreement").performClick();
        click(index, "lt_tap_login");
        assertSame(ask, ShadowAlertDialog.getLatestDialog());
        assertTrue(login().contains("\"username\":\"tapper\""));
        assertTrue(login().contains("TaptapLogin"));
        assertEquals("u1", server.requests("/sdk/v3-3/taptap_login.do").get(0).get("unionId"));
        assertFalse(index.isShowing());
    }

    @Test
    public void unboundTapAccountBindsByCodeAndTheAutomaticLoginLogsIn() {
        begin();
        server.addAccount("binder", "13800000002", "pw");
        Dialog code = codeScreen("binder");
        // The phone 13800000002 appears masked as 138****0002, keeping the first three and last
        // four digits, both in the toast and on the code screen.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("138****0002"));
        assertTrue(TestSupport.texts(code.getWindow().getDecorView()).contains("138****0002"));
        // lastCode returns the code the server issued for this account, so the right code is
        // submitted.
        submitCode(code, server.lastCode("binder"));
        assertTrue(login().contains("\"username\":\"binder\""));
        assertTrue(login().contains("TaptapLogin"));
        // Binding by code sends type TAPTAP_BIND; there are two taptap_login requests: the one
        // that found the unionId unbound, and the automatic login after binding.
        assertEquals("TAPTAP_BIND", server.requests("/sdk/taptap_bind_v2.do").get(0).get("type"));
        assertEquals(2, server.requests("/sdk/v3-3/taptap_login.do").size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void resendRestartsTheCountdownAndAWrongCodeShowsItsStatus() {
        begin();
        server.addAccount("again", "13800000003", "pw");
        Dialog code = codeScreen("again");
        Button send = (Button) view(code, "lt_btn_send_code");
        // The send button is disabled right after the first code is sent and is enabled again
        // after 31 s of looper time; a resend makes a second send request and restarts the label
        // at 30s.
        assertFalse(send.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(send.isEnabled());
        send.performClick();
        waitFor(() -> server.requests("/aes/message/send_bind_phone_taptap").size() == 2);
        waitFor(() -> !send.isEnabled());
        assertEquals("重新发送(30s)", send.getText().toString());

        // Prefixing "x" makes the code wrong: the toast carries the server's status 10002, and no
        // login reaches Lua.
        submitCode(code, "x" + server.lastCode("again"));
        waitFor(() -> "验证码错误或已失效(10002)".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(heard(LOGIN));
    }

    @Test
    public void accountStepStopsOnUnknownAccountAndOnAnAccountWithoutPhone() {
        begin();
        // "nophone" has a null phone, while "nobody" was never added, so the first submit hits the
        // unknown-account status 10006.
        server.addAccount("nophone", null, "pw");
        Dialog input = enterAccount("u3", "nobody");
        waitFor(() -> "账号不存在，请检查后重试(10006)".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) view(input, "et_content")).setText("nophone");
        click(input, "lt_btn_submit");
        // The missing-phone case only toasts, and the input dialog stays open so another account
        // can be typed.
        waitFor(() -> "当前账号未绑定手机号！请更换其它账号进行绑定".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(input.isShowing());
    }

    @Test
    public void upstreamSmsOpensVerifySmsForTapBindWhichBindsWithMo() {
        begin();
        server.addAccount("mo", "13800000004", "pw");
        // With upstream SMS on, the verify dialog shows the issued code for the user to send;
        // pressing "sent" binds with type "mo" and the stored unionId "u4".
        server.setUpstreamSms("mo", true);
        enterAccount("u4", "mo");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof VerifySmsForTapBindDialog);
        Dialog sms = ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.texts(sms.getWindow().getDecorView()).contains(server.lastCode("mo")));
        click(sms, "lt_btn_sms_sent");
        assertTrue(login().contains("\"username\":\"mo\""));
        assertEquals("mo", server.requests("/sdk/taptap_bind_v2.do").get(0).get("type"));
        assertEquals("u4", server.requests("/sdk/taptap_bind_v2.do").get(0).get("unionId"));
    }

    @Test
    public void bannedAccountGoesThroughDealAccountBan() {
        begin();
        server.addAccount("banned", "13800000005", "pw");
        // A banned account still binds by code, but the login answer has status 10003, an alert
        // shows the ban message and no user is kept as logged in.
        server.setBanned("banned", true);
        submitCode(codeScreen("banned"), server.lastCode("banned"));
        assertTrue(login().contains("\"status\":\"10003\""));
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("该账号已被封禁，如有疑问请联系客服", shadowOf(notice).getMessage().toString());
        assertNull(PritatixUserManager.getInstance().getLoginUser());
    }
}
