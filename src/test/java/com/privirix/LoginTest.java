/*
 * Robolectric tests of the login screens and the session, opened through ChannelDelegate as Lua
 * calls it, against the local PlatformServer. Before each test the user is logged out, the dialog
 * stack is cleared and alice is registered with a phone and password. Helpers act as a user: click
 * moves the main looper clock past the click guard, then runs pending work; shown waits for the
 * newest showing dialog of a type, skipping progress tips. Results are checked through toasts, the
 * request bodies the server recorded, the session in PritatixUserManager and the callbacks Lua
 * heard.
 */
package com.privirix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ChannelDelegate;
import com.pritatix.platform.PlatformServer;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.dialog.AccountCenterDialog;
import com.pritatix.sdk.channel.pritatix.dialog.LoginDialog;
import com.pritatix.sdk.channel.pritatix.dialog.LoginIndexDialog;
import com.pritatix.sdk.channel.pritatix.dialog.PhoneCodeVerifyDialog;
import com.pritatix.sdk.channel.pritatix.dialog.VerifySmsDialog;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.ResUtil;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The login screens and the session, from ChannelDelegate as Lua calls it. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * SEND is the path the server records for each login code request; LOGIN is the Lua callback
     * for login results.
     */
    private static final String SEND = "/aes/message/send_bind_phone_login_code";
    private static final String LOGIN = "onPritatixLoginCallBack";
    private MainActivity act;
    private PlatformServer server;

    @Before
    public void setUp() {
        PritatixUserManager.getInstance().logout();
        // Clearing the dialog stack keeps screens from an earlier test from lying under the new
        // ones.
        DialogStack.getInstance().clear();
        act = TestSupport.start();
        server = PlatformServer.get();
        server.addAccount("alice", "13800000001", "pw1");
    }

    @Test
    public void emptyFieldToastsAndSendsNothingUntickedAgreementAsksFirst() throws Exception {
        LoginIndexDialog index = openIndex();
        // The privacy policy opens as its own page over the index, and closing it returns to the
        // index.
        click(find(index, "lt_tv_privacy_policy"));
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.texts(page.getWindow().getDecorView()).startsWith("星河隐私政策"));
        click(find(page, "lt_btn_policy_close"));
        assertTrue(index.isShowing());
        click(find(index, "lt_next_step"));
        // An empty account field only toasts.
        assertEquals("请输入正确的手机号码或雷霆账号", ShadowToast.getTextOfLatestToast());
        type(index, "lt_et_phone_num", "alice");
        click(find(index, "lt_next_step"));
        // With the agreement unticked, next step asks first; declining keeps it unticked and sends
        // no code request.
        AlertDialog ask = shown(AlertDialog.class);
        assertEquals("用户协议与隐私政策", shadowOf(ask).getTitle().toString());
        click(ask.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(index.isShowing());
        assertFalse(((CheckBox) find(index, "lt_cb_agreement")).isChecked());
        click(find(index, "lt_next_step"));
        ask = shown(AlertDialog.class);
        assertTrue(server.requests(SEND).isEmpty());
        // Accepting ticks the box and sends the code request; the code screen then shows alice's
        // phone masked.
        click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
        PhoneCodeVerifyDialog code = shown(PhoneCodeVerifyDialog.class);
        assertTrue(((CheckBox) find(index, "lt_cb_agreement")).isChecked());
        assertEquals("alice", server.requests(SEND).get(0).get("username"));
        assertTrue(TestSupport.texts(code.getWindow().getDecorView()).contains("138****0001"));
    }

    @Test
    public void codeScreenWrongCodeShowsServerMessageRightCodeLogsIn() throws Exception {
        PhoneCodeVerifyDialog code = nextStep("alice", PhoneCodeVerifyDialog.class);
        // The typed code is picked to differ from the one the server issued, so it is wrong
        // whatever was sent.
        type(code, "lt_et_code", server.lastCode("alice").equals("000000") ? "111111" : "000000");
        click(find(code, "lt_btn_code_submit"));
        toast("验证码错误或已失效");
        assertNull(TestSupport.heard(LOGIN));
        assertTrue(code.isShowing());
        // resend waits out its countdown, then sends again
        Button send = find(code, "lt_btn_send_code");
        // Resend stays disabled while the countdown runs; after 30 seconds of main-thread time it
        // is enabled again.
        assertFalse(send.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(send.isEnabled());
        click(send);
        // Resend being disabled again shows a new countdown started, so the second request has
        // gone out.
        TestSupport.waitFor(() -> !send.isEnabled());
        assertEquals(2, server.requests(SEND).size());
        type(code, "lt_et_code", server.lastCode("alice"));
        click(find(code, "lt_btn_code_submit"));
        JSONObject data = loggedIn("alice");
        // A login by received code reports SmsMtLogin.
        assertEquals("SmsMtLogin", data.getString("loginMode"));
        assertFalse(code.isShowing());
    }

    @Test
    public void status70023OpensUpstreamSmsScreenThatLogsIn() throws Exception {
        // With upstream SMS set, the server answers the code request with status 70023, and the
        // screen shows details the user must send.
        server.setUpstreamSms("alice", true);
        VerifySmsDialog sms = nextStep("alice", VerifySmsDialog.class);
        TextView content = find(sms, "lt_tv_sms_content");
        assertEquals(server.lastCode("alice"), content.getText().toString());
        // "can't receive": asks again; 70023 again brings new details to the same screen
        click(find(sms, "lt_btn_sms_neg"));
        // The "can't receive" button asks again; the second answer refreshes the same screen with
        // the new code.
        TestSupport.waitFor(() -> server.requests(SEND).size() == 2);
        TestSupport.waitFor(() -> content.getText().toString().equals(server.lastCode("alice")));
        click(find(sms, "lt_btn_sms_sent"));
        assertEquals("SmsMoLogin", loggedIn("alice").getString("loginMode"));
    }

    @Test
    public void status10005NoticeLeadsToPasswordLoginForThatAccount() {
        // With a password required, the server answers with the 10005 notice instead of sending a
        // code.
        server.setNeedPassword("alice", true);
        AlertDialog notice = nextStep("alice", AlertDialog.class);
        assertEquals("该账号名与绑定手机号不一致，请使用账号密码登录", shadowOf(notice).getMessage().toString());
        click(notice.getButton(AlertDialog.BUTTON_NEGATIVE));
        LoginDialog pwd = shown(LoginDialog.class);
        // The password screen opens with the account already filled in.
        assertEquals("alice", ((EditText) find(pwd, "lt_et_account")).getText().toString());
    }

    @Test
    public void passwordLoginWrongShowsMessageBackReturnsRightLogsIn() throws Exception {
        LoginIndexDialog index = openIndex();
        LoginDialog pwd = passwordLogin(index, "alice", "bad");
        toast("账号或密码错误");
        assertNull(TestSupport.heard(LOGIN));
        assertTrue(pwd.isShowing());
        // The back control closes the password screen and leaves the index showing.
        click(find(pwd, "lt_tv_scale_back"));
        assertFalse(pwd.isShowing());
        assertTrue(index.isShowing());
        passwordLogin(index, "alice", "pw1");
        assertEquals("PwdLogin", loggedIn("alice").getString("loginMode"));
    }

    @Test
    public void historyPopupListsPickFillsDeleteAsksAndRemoves() throws Exception {
        // bob has no phone; alice then bob log in, so bob is the newest in history.
        server.addAccount("bob", null, "pw2");
        login("alice", "pw1");
        login("bob", "pw2");
        LoginIndexDialog index = openIndex();
        find(index, "lt_tv_history").performClick();
        PopupWindow pop = shadowOf(act.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        ListView list = pop.getContentView().findViewById(ResUtil.getId(act, "lt_lv_user"));
        assertEquals(2, list.getAdapter().getCount());
        // History lists newest first: bob is item 0.
        assertEquals("bob", list.getAdapter().getItem(0));
        // Picking position 1 fills alice into the field and closes the popup.
        list.performItemClick(null, 1, 1);
        assertEquals("alice", ((EditText) find(index, "lt_et_phone_num")).getText().toString());
        assertFalse(pop.isShowing());

        find(index, "lt_tv_history").performClick();
        assertTrue(pop.isShowing());
        // getView builds bob's row; delete asks first, and the list keeps both entries until the
        // answer is yes.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(ResUtil.getId(act, "lt_tv_delete")).performClick();
        AlertDialog ask = shown(AlertDialog.class);
        assertEquals(2, list.getAdapter().getCount());
        click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(1, list.getAdapter().getCount());
        // After the confirm, the stored history holds only alice.
        assertEquals(Arrays.asList("alice"), PritatixUserManager.getInstance().getUsernameHistoryList(act));
    }

    @Test
    public void logoutEndsTheSessionAndTellsLua() throws Exception {
        login("alice", "pw1");
        ChannelDelegate.logout();
        TestSupport.waitFor(() -> TestSupport.heard("onPritaTixLogoutCallback") != null);
        // Logout reports status 0 and ends the session.
        assertEquals("0", new JSONObject(TestSupport.heard("onPritaTixLogoutCallback")).getString("status"));
        assertNull(PritatixUserManager.getInstance().getLoginUser());
    }

    @Test
    public void switchAccountEndsTheSessionAndLogsInAgainType0OnlyEndsIt() throws Exception {
        login("alice", "pw1");
        ChannelDelegate.switchAccount();
        // Switching account ends the session and reopens the login index.
        LoginIndexDialog again = shown(LoginIndexDialog.class);
        assertTrue(TestSupport.heard("onPritaTixLogoutCallback").contains("\"0\""));
        assertNull(PritatixUserManager.getInstance().getLoginUser());
        passwordLogin(again, "alice", "pw1");
        loggedIn("alice");

        ShadowLog.clear();
        // A center built with type "0" only ends the session on switch; no login index may be left
        // showing.
        new AccountCenterDialog("{\"type\":\"0\"}", act).show();
        Dialog center = ShadowDialog.getLatestDialog();
        click(find(center, "lt_btn_switch_account"));
        TestSupport.waitFor(() -> TestSupport.heard("onPritaTixLogoutCallback") != null);
        assertNull(PritatixUserManager.getInstance().getLoginUser());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof LoginIndexDialog && d.isShowing());
        }
    }

    @Test
    public void activateAccountSendsTheKeyAndSaysTheResult() throws Exception {
        ChannelDelegate.activateAccount();
        // Without a session, activation only toasts.
        toast("请先登录");
        login("alice", "pw1");
        activate("KEY-42");
        // The first try uses a key the server does not hold, so the successful request is index 1.
        toast("激活码无效"); // a key the server does not hold
        server.addActivationKey("KEY-42");
        activate("KEY-42");
        toast("激活成功");
        activate("KEY-42");
        // Each key is good once.
        toast("激活码无效"); // each key is good once
        assertEquals("KEY-42", server.requests("/aes/force/activate").get(1).get("key"));
        assertEquals("alice", server.requests("/aes/force/activate").get(1).get("username"));
    }

    @Test
    public void exitSystemConfirmsAndLuaHearsTheChoice() throws Exception {
        new ChannelDelegate().exitSystem();
        // The negative button reports status 0 to Lua and the positive one reports 1.
        click(shown(AlertDialog.class).getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals("0", new JSONObject(TestSupport.heard("onPritaTixQuitCallback")).getString("status"));
        new ChannelDelegate().exitSystem();
        click(shown(AlertDialog.class).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("1", new JSONObject(TestSupport.heard("onPritaTixQuitCallback")).getString("status"));
    }

    @Test
    public void bannedAccountGetsTheNoticeAndTheGameHearsTheFailure() throws Exception {
        // A banned account gets the notice, Lua hears status 10003, and no session is kept.
        server.setBanned("alice", true);
        passwordLogin(openIndex(), "alice", "pw1");
        AlertDialog notice = shown(AlertDialog.class);
        assertEquals("该账号已被封禁，如有疑问请联系客服", shadowOf(notice).getMessage().toString());
        assertEquals("10003", new JSONObject(TestSupport.heard(LOGIN)).getString("status"));
        assertNull(PritatixUserManager.getInstance().getLoginUser());
    }

    // ---- helpers: drive the screens as a user does

    private void activate(String key) {
        ChannelDelegate.activateAccount();
        AlertDialog screen = shown(AlertDialog.class);
        ((EditText) shadowOf(screen).getView()).setText(key);
        click(screen.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private LoginIndexDialog openIndex() {
        ChannelDelegate.login();
        return shown(LoginIndexDialog.class);
    }

    /** Ticks the agreement, types the account and asks for the code. */
    private <T extends Dialog> T nextStep(String account, Class<T> next) {
        // The index is freshly opened, so one click ticks the agreement.
        LoginIndexDialog index = openIndex();
        find(index, "lt_cb_agreement").performClick();
        type(index, "lt_et_phone_num", account);
        click(find(index, "lt_next_step"));
        return shown(next);
    }

    private LoginDialog passwordLogin(LoginIndexDialog index, String account, String password) {
        type(index, "lt_et_phone_num", account);
        click(find(index, "lt_account_login"));
        LoginDialog pwd = shown(LoginDialog.class);
        type(pwd, "lt_et_password", password);
        click(find(pwd, "lt_btn_login"));
        return pwd;
    }

    private void login(String account, String password) throws Exception {
        passwordLogin(openIndex(), account, password);
        loggedIn(account);
    }

    /** Waits for this user's session (Lua may have heard an earlier login in the same test). */
    private static JSONObject loggedIn(String username) throws Exception {
        // Waits for this user's session, then reads the latest login payload Lua heard and checks
        // its status and name.
        TestSupport.waitFor(() -> PritatixUserManager.getInstance().getLoginUser() != null
                && username.equals(PritatixUserManager.getInstance().getLoginUser().getUsername()));
        JSONObject result = new JSONObject(TestSupport.heard(LOGIN));
        assertEquals("0", result.getString("status"));
        assertEquals(username, result.getJSONObject("data").getString("username"));
        assertEquals(username, PritatixUserManager.getInstance().getLoginUser().getUsername());
        return result.getJSONObject("data");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Dialog> T shown(Class<T> type) {
        // the request tip (ProgressUtil) is a ProgressDialog, itself an AlertDialog: not a screen
        TestSupport.waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog())
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        // The wait above made the latest dialog an instance of type, so the cast holds.
        return (T) ShadowDialog.getLatestDialog();
    }

    private <T extends View> T find(Dialog dialog, String id) {
        // ResUtil.getId resolves the view id from its resource name.
        return dialog.findViewById(ResUtil.getId(act, id));
    }

    private void type(Dialog dialog, String id, String text) {
        ((EditText) find(dialog, id)).setText(text);
    }

    /** ClickProxy drops a click within 500 ms of the last one: move the clock first. */
    private static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // The assertion fails if the view has no click listener to run.
        assertTrue(view.performClick());
        // Runs the work the click posted to the main thread before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void toast(String text) {
        // Toasts may follow asynchronous responses, so the check waits for this text.
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
