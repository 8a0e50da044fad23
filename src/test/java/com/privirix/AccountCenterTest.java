package com.privirix;

import static com.privirix.TestSupport.heard;
import static com.privirix.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ChannelDelegate;
import com.pritatix.platform.PlatformServer;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.dialog.AccountCenterDialog;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.util.HttpUtilsNew;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The account center and its items, logged in on the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountCenterTest {
    /**
     * HK is an area-coded number used as both username and phone, so the masking shows the code
     * apart: "(852)51234567" becomes "+852  512****4567". P is a plain number masked as
     * "138****0001".
     */
    private static final String P = "13800000001", HK = "(852)51234567";
    private MainActivity a;

    @Before
    public void start() {
        a = TestSupport.start();
    }

    @Test
    public void opensWithMaskedAreaAccountAndVersionHidingItemsOrAsksToLogIn() {
        // With no user logged in, opening the center only toasts and shows no dialog.
        PritatixUserManager.getInstance().logout();
        ChannelDelegate.showAccountCenter();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        login(HK, HK, "pw1");
        Dialog d = center();
        assertEquals("星河账号：+852  512****4567", text(v(d, "lt_tv_username")));
        assertEquals("3.3.0", text(v(d, "lt_tv_version")));
        assertEquals("修改密码", item(d, "lt_ll_change_password"));
        assertEquals("查看已绑定手机号", item(d, "lt_ll_bind_phone"));
        assertEquals(View.GONE, vis(d, "lt_ll_bind_id_card"));
        assertEquals(View.GONE, vis(d, "lt_ll_qr_scan"));
        assertEquals(View.VISIBLE, vis(d, "lt_ll_login_manage"));

        // authorized-login users see only the common items
        user().setLoginMode("AuthLogin");
        // setLoginMode changes the logged-in user object itself, so the next center built from it
        // uses the authorized-login layout.
        d = center();
        for (String n : new String[]{"lt_tv_username", "lt_ll_contact_helper", "lt_ll_change_password",
                "lt_ll_welfare_center", "lt_ll_bind_phone", "lt_ll_auth_login", "lt_ll_delete_account"}) {
            // The view name is the assertion message, so a failure names the item that stayed
            // visible.
            assertEquals(n, View.GONE, vis(d, n));
        }
        assertEquals(View.VISIBLE, vis(d, "lt_ll_user_agreement"));
    }

    @Test
    public void switchAccountLogsOutAndReopensLoginOrOnlyLogsOutForType0() {
        // The default center's switch button logs out, reports status 0 to Lua, and opens the
        // login index.
        login(P, P, "pw1");
        click(center(), "lt_btn_switch_account");
        assertNull(user());
        assertTrue(heard("onPritaTixLogoutCallback").contains("\"status\":\"0\""));
        assertEquals("LoginIndexDialog", top().getClass().getSimpleName());

        login(P, P, "pw1");
        // Clearing the log before the second switch keeps the first logout's record from answering
        // the check below.
        ShadowLog.clear();
        // A center built with type "0" logs out on switch but opens nothing, so the same dialog
        // stays on top.
        new AccountCenterDialog("{\"type\":\"0\"}", a).show();
        Dialog d = top();
        click(d, "lt_btn_switch_account");
        assertNull(user());
        assertNotNull(heard("onPritaTixLogoutCallback"));
        assertSame(d, top());
    }

    @Test
    public void agreementPolicyAndListsOpenTheirPages() {
        login(P, P, "pw1");
        Dialog d = center();
        // Each pair is an item's view name and the page path its WebView must load; the page title
        // must repeat the item's label.
        String[][] items = {{"lt_ll_user_agreement", "agreement"}, {"lt_ll_privacy_policy", "privacy"},
                {"lt_ll_privacy_collection", "collection"}, {"lt_ll_third_party_collection", "thirdParty"}};
        for (String[] it : items) {
            click(d, it[0]);
            assertEquals("http://127.0.0.1:18080/page/" + it[1], url());
            assertEquals(item(d, it[0]), text(find("lt_tv_policy_title")));
        }
    }

    @Test
    public void bindPhoneShowsBoundNumberOrBindsAndRelabels() {
        login(HK, HK, "pw1");
        // HK is bound, so the item toasts the masked bound number; the wait covers the
        // asynchronous request.
        click(center(), "lt_ll_bind_phone");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已绑"));
        assertEquals("已绑手机号：+852  512****4567", ShadowToast.getTextOfLatestToast());

        // "player1" has a password but no phone, so the center offers binding instead of showing a
        // number.
        login("player1", null, "pw1");
        Dialog d = center();
        assertEquals("去绑定手机号", item(d, "lt_ll_bind_phone"));
        click(d, "lt_ll_bind_phone");
        type("lt_et_phone", "13900000002");
        find("lt_btn_send_code").performClick();
        enterCode("13900000002");
        waitFor(() -> "手机号绑定成功".equals(ShadowToast.getTextOfLatestToast()));
        // requests returns the bodies the server received on that path, in order; index 0 is the
        // first bind.
        assertEquals("13900000002", PlatformServer.get().requests("/aes/phone/bind").get(0).get("phone"));
        // The label of the same open dialog changes after success, and the user's bind flag
        // becomes "1".
        assertEquals("查看已绑手机号", item(d, "lt_ll_bind_phone"));
        assertEquals("1", user().getBind());
    }

    @Test
    public void changePasswordWithOldPasswordOrBoundPhoneCode() {
        login(P, P, "old123");
        // With pwdType "0", the change goes by old password: the request carries an empty phone
        // and the old password in the code field.
        new AccountCenterDialog("{\"pwdType\":\"0\"}", a).show();
        click(top(), "lt_ll_change_password");
        type("lt_et_old_pwd", "old123");
        type("lt_et_new_pwd", "new456");
        find("lt_btn_confirm").performClick();
        waitFor(() -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> sent = PlatformServer.get().requests("/aes/user/modify_pwd").get(0);
        assertEquals("", sent.get("phone"));
        assertEquals("old123", sent.get("code"));

        // The default center hides the old-password field and confirms with an SMS code of type
        // PWD_BACK, so the second modify_pwd request carries the phone.
        click(center(), "lt_ll_change_password");
        type("lt_et_new_pwd", "new789");
        assertEquals(View.GONE, find("lt_et_old_pwd").getVisibility());
        find("lt_btn_confirm").performClick();
        enterCode(P);
        assertEquals("PWD_BACK", PlatformServer.get().requests("/aes/message/send_phone_code").get(0).get("type"));
        waitFor(() -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(P, PlatformServer.get().requests("/aes/user/modify_pwd").get(1).get("phone"));
    }

    @Test
    public void setPasswordSendsCodeThenSetsIt() {
        // A null password makes the helper log in by code, leaving the user with no password, so
        // the item reads "设置密码".
        login("13800000003", "13800000003", null);
        Dialog d = center();
        assertEquals("设置密码", item(d, "lt_ll_change_password"));
        click(d, "lt_ll_change_password");
        type("lt_et_new_pwd", "pw9");
        find("lt_btn_confirm").performClick();
        enterCode("13800000003");
        waitFor(() -> "密码设置成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, PlatformServer.get().requests("/aes/user/set_pwd").size());
        assertEquals(1, user().getIsSetPwd());
    }

    @Test
    public void contactServiceOpensHelpAndClearsRedPoint() {
        login(P, P, "pw1");
        Dialog d = center();
        View red = v(d, "lt_red_point");
        // The red point is forced on so that the click's effect shows; the click makes it
        // INVISIBLE rather than GONE.
        red.setVisibility(View.VISIBLE);
        click(d, "lt_ll_contact_helper");
        assertEquals(View.INVISIBLE, red.getVisibility());
        // The help URL carries the username as a query parameter; the URL itself is the failure
        // message.
        assertTrue(url(), url().matches("http://127.0.0.1:18080/help\\?.*username=" + P + ".*"));
    }

    @Test
    public void deviceManagementListsDevicesAndRemovesOneAfterItsCode() {
        login(P, P, "pw1");
        // A one-slot array lets the callback lambda store the reply; a second login with serial
        // "other-phone" gives the account two devices.
        String[] done = {null}; // the account logs in on another device too
        HttpUtilsNew.asyncPostNew("http://127.0.0.1:18080/sdk/v3-3/pwd_login.do",
                Map.of("username", P, "password", "pw1", "serial", "other-phone"), r -> done[0] = r);
        waitFor(() -> done[0] != null);

        click(center(), "lt_ll_login_manage");
        ViewGroup list = (ViewGroup) find("lt_ll_device_list");
        // The device list fills asynchronously, so the test waits for both rows.
        waitFor(() -> list.getChildCount() == 2);
        assertTrue(TestSupport.texts(list).contains("（本机）"));
        // Row 1 is the other device: the test later checks that its id, "other-phone", is the one
        // the server was asked to delete.
        View remove = list.getChildAt(1).findViewById(id("lt_btn_device_remove"));
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        enterCode(P);
        waitFor(() -> "已解除该设备的登录授权".equals(ShadowToast.getTextOfLatestToast()));
        // After the code is accepted, the removed row leaves the list.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("other-phone", PlatformServer.get().requests("/aes/user/my_device_del").get(0).get("targetDeviceId"));
    }

    @Test
    public void welfareOpensItsSchemeDeleteAccountOpenFailsAndIsCaught() {
        login(P, P, "pw1");
        Dialog d = center();
        assertEquals("下载星河App，领取会员福利", item(d, "lt_ll_welfare_center"));
        click(d, "lt_ll_welfare_center");
        // The welfare item starts an activity for the app's scheme URI, read here from the next
        // started intent.
        assertEquals("xinghe://app/main/home", shadowOf(a).getNextStartedActivity().getDataString());

        // checkActivities(true) makes starting an intent fail when no activity can handle it;
        // delete account then starts nothing and the center stays open, and welfare now toasts the
        // error.
        shadowOf(a.getApplication()).checkActivities(true);
        click(d, "lt_ll_delete_account");
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(d.isShowing());
        click(center(), "lt_ll_welfare_center");
        assertEquals("该功能出现异常，暂时已关闭", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void authorizedLoginShownWhenQualifiedAndOpensPolicy() {
        login(P, P, "pw1");
        // After reset, the qualification check fails and logs one line under LtAuthLoginManager.
        PlatformServer.get().reset(); // the server forgets the session: not qualified
        Dialog d = center();
        waitFor(() -> ShadowLog.getLogsForTag("LtAuthLoginManager").size() == 1);
        assertEquals("授权登录资格》false", ShadowLog.getLogsForTag("LtAuthLoginManager").get(0).msg);
        assertEquals(View.GONE, vis(d, "lt_ll_auth_login"));

        login(P, P, "pw1");
        Dialog q = center();
        // The item appears only after the asynchronous qualification check passes.
        waitFor(() -> vis(q, "lt_ll_auth_login") == View.VISIBLE);
        assertEquals("授权登录", item(q, "lt_ll_auth_login"));
        // A later center shows the item without waiting, so the earlier qualified result is kept.
        Dialog again = center();
        assertEquals(View.VISIBLE, vis(again, "lt_ll_auth_login"));
        click(again, "lt_ll_auth_login");
        // The authorized-login page shows the account masked.
        assertEquals("授权账号：138****0001", text(find("lt_tv_auth_account")));
    }

    @Test
    public void helperOpensHelpMicroCommunityStartsItsPlugOrBothLogMissingKey() {
        login(P, P, "pw1");
        // Role fields are URL-encoded into the help page's query string.
        ChannelDelegate.showHelper("{\"roleLevel\":\"12\",\"roleName\":\"阿星\",\"gameZone\":\"3区\"}");
        assertTrue(url(), url().contains("roleLevel=12&roleName=%E9%98%BF%E6%98%9F&gameZone=3%E5%8C%BA"));
        Dialog last = top();
        ChannelDelegate.showMicroCommunity("{\"roleLevel\":\"5\",\"roleName\":\"b\",\"gameZone\":\"z\"}");
        // The micro-community call opens no dialog; it logs the plug start under PritatixSDK.
        assertSame(last, top());
        assertTrue(ShadowLog.getLogsForTag("PritatixSDK").stream().anyMatch(l -> l.msg.equals("start plug: MicroCommunity")));
        // JSON missing a key makes both calls log a JSONException under ChannelDelegate and open
        // nothing.
        ChannelDelegate.showHelper("{\"roleLevel\":\"1\"}");
        ChannelDelegate.showMicroCommunity("{}");
        assertSame(last, top());
        List<ShadowLog.LogItem> errs = ShadowLog.getLogsForTag("ChannelDelegate");
        assertTrue(errs.stream().anyMatch(l -> l.msg.startsWith("showHelper JSONException:")));
        assertTrue(errs.stream().anyMatch(l -> l.msg.startsWith("showMicroCommunity JSONException:")));
    }

    // ---- helpers

    /** Logs in through the account API as the login screens do (code login when there is no password). */
    private void login(String name, String phone, String pwd) {
        // Logout first, then add the account, so the previous test's or step's session and server
        // state cannot answer the wait below.
        PritatixUserManager.getInstance().logout();
        PlatformServer.get().addAccount(name, phone, pwd);
        CommonHttpService http = CommonHttpService.getInstance();
        // The reply goes to handleLoginResponse as the login screens do.
        Callable<BaseBean> done = b -> PritatixUserManager.getInstance().handleLoginResponse(a, b, "x");
        if (pwd != null) {
            UserBean u = new UserBean();
            u.setUsername(name);
            u.setUserpwd(pwd);
            http.userNamePwdLogin(a, u, done);
        } else {
            Map<String, Object> m = new HashMap<>();
            m.put("username", name);
            // Code login: ask for a bind-phone code, then read the code the server issued for that
            // name and log in with it.
            http.sendBindPhoneMtCode(a, m, b -> http.newPhoneCodeLogin(a, name, PlatformServer.get().lastCode(name), "", done));
        }
        // Both login paths are asynchronous; the wait ends when PritatixUserManager holds a user.
        waitFor(() -> user() != null);
    }

    private static UserBean user() {
        return PritatixUserManager.getInstance().getLoginUser();
    }

    private Dialog center() {
        // Assumes the center opens as the newest dialog; when no user is logged in, top returns
        // whatever was shown before.
        ChannelDelegate.showAccountCenter();
        return top();
    }

    private void enterCode(String who) {
        // The code screen opens asynchronously, so the test waits for its field before typing the
        // server's last code for that number.
        waitFor(() -> find("lt_et_code") != null);
        type("lt_et_code", PlatformServer.get().lastCode(who));
        find("lt_btn_code_submit").performClick();
    }

    /** The view of that name in the newest shown dialog that has one. */
    private View find(String name) {
        List<Dialog> ds = ShadowDialog.getShownDialogs();
        // Newest first, so a view in a screen opened over the center is found before one of the
        // same name below; returns null if none has it.
        for (int i = ds.size() - 1; i >= 0; i--) {
            if (ds.get(i).findViewById(id(name)) != null) {
                return ds.get(i).findViewById(id(name));
            }
        }
        return null;
    }

    private void type(String name, String text) {
        ((TextView) find(name)).setText(text);
    }

    private static Dialog top() {
        return ShadowDialog.getLatestDialog();
    }

    private int id(String name) {
        // getIdentifier returns 0 for an unknown name, and findViewById then finds nothing.
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }

    private View v(Dialog d, String name) {
        return d.findViewById(id(name));
    }

    private int vis(Dialog d, String name) {
        return v(d, name).getVisibility();
    }

    private void click(Dialog d, String name) {
        v(d, name).performClick();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private String item(Dialog d, String name) {
        // Each item is a row whose label is its child lt_tv_text.
        return text(v(d, name).findViewById(id("lt_tv_text")));
    }

    private static String url() {
        // Reads the last URL loaded by the first WebView found in the top dialog.
        return shadowOf(web(top().getWindow().getDecorView())).getLastLoadedUrl();
    }

    private static WebView web(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        // Depth-first in child order; a view that is not a ViewGroup ends the loop at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = web(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return null;
    }
}
