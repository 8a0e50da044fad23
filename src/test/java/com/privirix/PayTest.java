/*
 * Drives the pay path end to end under Robolectric. login() signs a player in through the SDK's
 * own login dialog, and pay() calls ChannelDelegate.pay and parses the JSON that Lua's
 * onPritaTixPayCallback received. The PlatformServer singleton records each /pay/order request and
 * decides the paid flag, so each test checks both what was sent and what came back. Login has to
 * finish before pay, because the order carries the logged-in username.
 */
package com.privirix;

import static com.privirix.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.EditText;

import com.ChannelDelegate;
import com.pritatix.platform.PlatformServer;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** ChannelDelegate.pay -> PritatixSDK.pay -> the stand-in's /pay/order. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * The cpOrderId "cp-1" is checked later in the request that the server recorded.
     */
    private static final String ORDER = "{\"cpOrderId\":\"cp-1\",\"productId\":\"gem60\",\"amount\":6}";

    /**
     * Resolves the view id from its resource name at run time and searches only the most recent
     * dialog, so callers first wait for the screen that holds the view.
     */
    private static <T extends android.view.View> T view(MainActivity a, String id) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
    }

    /** Password login through the login screens, as a player does it. */
    private static void login(MainActivity a) {
        PlatformServer.get().addAccount("payer01", null, "pw123456");
        ChannelDelegate.login();
        // The account entry only exists once the login dialog is up, so clicking it any earlier
        // would find no view.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && view(a, "lt_account_login") != null);
        PayTest.<android.view.View>view(a, "lt_account_login").performClick();
        waitFor(() -> view(a, "lt_et_password") != null);
        ((EditText) view(a, "lt_et_account")).setText("payer01");
        ((EditText) view(a, "lt_et_password")).setText("pw123456");
        PayTest.<android.view.View>view(a, "lt_btn_login").performClick();
        // Waiting for the login callback with this username means the user manager already holds
        // the account before any pay call reads it.
        waitFor(() -> String.valueOf(heard("onPritatixLoginCallBack")).contains("\"username\":\"payer01\""));
    }

    private static JSONObject pay(String order) throws Exception {
        // Clearing the log first matters: heard() would otherwise find the previous call's pay
        // callback and return before this order is answered.
        ShadowLog.clear();
        ChannelDelegate.pay(order);
        waitFor(() -> heard("onPritaTixPayCallback") != null);
        return new JSONObject(heard("onPritaTixPayCallback"));
    }

    @Test
    public void loggedInOrderIsUnpaidUntilTheStandInSaysPaid() throws Exception {
        MainActivity a = start();
        login(a);
        JSONObject r = pay(ORDER);
        assertEquals("0", r.getString("status"));
        assertFalse(r.getJSONObject("data").getBoolean("paid"));
        assertFalse(r.getJSONObject("data").getString("orderId").isEmpty());
        // The first recorded /pay/order request carries both the game's cpOrderId and the
        // logged-in username.
        assertEquals("cp-1", PlatformServer.get().requests("/pay/order").get(0).get("cpOrderId"));
        assertEquals("payer01", PlatformServer.get().requests("/pay/order").get(0).get("username"));

        // The same order now comes back paid, with payStatus "1", only because the server's paid
        // flag was switched on.
        PlatformServer.get().setPaid(true);
        r = pay(ORDER);
        assertTrue(r.getJSONObject("data").getBoolean("paid"));
        assertEquals("1", r.getJSONObject("data").getString("payStatus"));
    }

    @Test
    public void notLoggedInFailsAndMalformedJsonIsLogged() throws Exception {
        MainActivity a = start();
        // The user manager is a singleton shared across tests, so it is logged out explicitly. The
        // order is then refused locally with the lt_no_login_msg text and never reaches
        // /pay/order.
        PritatixUserManager.getInstance().logout();
        JSONObject r = pay(ORDER);
        assertNotEquals("0", r.getString("status"));
        assertEquals(a.getString(a.getResources().getIdentifier("lt_no_login_msg", "string", a.getPackageName())),
                r.getString("message"));
        assertTrue(PlatformServer.get().requests("/pay/order").isEmpty());

        // Unparseable order JSON only logs a "pay Exception:" line under ChannelDelegate, and Lua
        // gets no pay callback.
        ShadowLog.clear();
        ChannelDelegate.pay("{oops");
        waitFor(() -> ShadowLog.getLogsForTag("ChannelDelegate").stream().anyMatch(l -> l.msg.startsWith("pay Exception:")));
        assertNull(heard("onPritaTixPayCallback"));
    }
}
