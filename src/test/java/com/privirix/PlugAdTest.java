/*
 * Exercises ChannelDelegate's plug entry points and the OfficialAd plug, observing them through
 * three things: the callback names Lua logs, the /ad/report requests PlatformServer records, and
 * private OfficialAd fields read by reflection. Tests that play ads call start(vip) first. It
 * patches the shared SdkConfigManager JSON before the activity starts, then waits for the ad SDK
 * to finish initialising so no ad request races the init. Config edits and TTAdSdk's queued load
 * failure outlive a single test, so they are reset on the way in or restored in a finally block.
 */
package com.privirix;

import static com.privirix.TestSupport.heard;
import static com.privirix.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;

import com.ChannelDelegate;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.pritatix.platform.PlatformServer;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.SdkConstant;
import com.pritatix.sdk.plug.OfficialAd;
import com.pritatix.sdk.plug.PlugManager;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** startPlug, startPlugAd and showPermissionTip as Lua calls them; the ad plug OfficialAd. */
@RunWith(RobolectricTestRunner.class)
public class PlugAdTest {
    private static final String AD = "OfficialAd";
    /**
     * Lua callback names the ad plug answers with, matched against the names adHeard() extracts.
     */
    private static final String START = "onPritaTixAdPlayStart", REWARD = "onPritaTixAdReward",
            CLOSED = "onPritaTixAdClosed", FAILED = "onPritaTixAdPlayFailed";

    /** The game's config with msdkad.adsVip = vip (the asset, once loaded), then the start; waits for the ad SDK. */
    private static void start(String vip) throws Exception {
        // The config has to be patched before the activity starts so the plug reads this adsVip
        // value. failNextLoad(null), unlike the "no fill" used below, leaves the ad SDK's first
        // load free to succeed.
        vip(vip);
        TTAdSdk.failNextLoad(null);
        TestSupport.start();
        waitFor(PlugAdTest::adInited);
    }

    /** The ad plug of the latest start has started its ad SDK (a late answer to an earlier test's start inits that test's plug). */
    private static boolean adInited() {
        // mIsInitSuccess is private, so it is read through reflection on whatever plug PlugManager
        // currently returns for OfficialAd.
        try {
            Field f = OfficialAd.class.getDeclaredField("mIsInitSuccess");
            f.setAccessible(true);
            return f.getBoolean(PlugManager.getInstance().getToolPlug(AD, null));
        } catch (ReflectiveOperationException e) {
            // A missing field is turned into an AssertionError so the waiting test fails instead
            // of passing a checked exception up through the lambda.
            throw new AssertionError(e);
        }
    }

    /**
     * Edits the in-memory config JSON directly. The singleton keeps this value for later tests
     * until it is set back to "0".
     */
    private static void vip(String vip) throws Exception {
        SdkConfigManager config = SdkConfigManager.getInstance();
        config.init(RuntimeEnvironment.getApplication());
        Field f = SdkConfigManager.class.getDeclaredField("mConfig");
        f.setAccessible(true);
        ((JSONObject) f.get(config)).getJSONObject("plugConfig").getJSONObject("msdkad").put("adsVip", vip);
    }

    /** The names of the ad callbacks Lua heard, in order. */
    private static List<String> adHeard() {
        // Each Lua log message has the form name(payload), so the text before the first '(' is the
        // callback name. Only names starting with onPritaTixAd are kept, in log order.
        return ShadowLog.getLogsForTag("Lua").stream().map(l -> l.msg.substring(0, l.msg.indexOf('(')))
                .filter(n -> n.startsWith("onPritaTixAd")).collect(Collectors.toList());
    }

    /**
     * Each recorded /ad/report request, as a map of its parameters.
     */
    private static List<Map<String, String>> reports() {
        return PlatformServer.get().requests("/ad/report");
    }

    private static boolean reported(String key, String value) {
        return reports().stream().anyMatch(r -> value.equals(r.get(key)));
    }

    /**
     * Lowercase hex of the MD5 of the UTF-8 bytes. %032x zero-pads, so a digest with a leading
     * zero byte still gives 32 characters.
     */
    private static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
    }

    /** Plays one ad; its reward "data" reaches the stand-in through ReportAdEventLog. */
    private static JSONObject play(String param, List<String> expected) throws Exception {
        ChannelDelegate.startPlugAd(AD, param);
        // Waits only for the count and then compares the whole sequence, so a wrong order or a
        // wrong callback still fails. The log is not cleared here, so counts include any earlier
        // ad callbacks in the same test.
        waitFor(() -> adHeard().size() >= expected.size());
        assertEquals(expected, adHeard());
        JSONObject data = new JSONObject(heard(REWARD)).getJSONObject("data");
        // The play only counts as done once some /ad/report carries exactly the reward's data
        // JSON.
        waitFor(() -> reported("data", data.toString()));
        return data;
    }

    @Test
    public void rewardVideoIsTheDefaultStartsRewardsAndCloses() throws Exception {
        start("0");
        // no data: a reward video; onVideoComplete posts CLOSE too, so Lua hears onPritaTixAdClosed before and after the reward
        JSONObject data = play("", List.of(START, CLOSED, REWARD, CLOSED));
        // With no param there is no userId, so the account is the channel "10001" followed by
        // "null", and the place id is built from game, channel and ad type.
        assertEquals("10001null", data.getString("account"));
        assertEquals("xinghe_10001_reward", data.getString("placeId"));
    }

    @Test
    public void interstitialRewardsAtClose() throws Exception {
        start("0");
        // For an interstitial the reward comes after both close callbacks, unlike the reward
        // video, where it falls between them.
        JSONObject data = play("{\"adType\":\"2\"}", List.of(START, CLOSED, CLOSED, REWARD));
        assertEquals("xinghe_10001_interstitial", data.getString("placeId"));
    }

    @Test
    public void reportsCarryTheSign() throws Exception {
        start("0");
        JSONObject data = play("{\"adType\":\"1\",\"userId\":\"u42\"}", List.of(START, CLOSED, REWARD, CLOSED));
        // The expected sign is the MD5 of game, userId, account (channel plus userId), channel and
        // SdkConstant.G_2, concatenated in that order.
        String sign = md5("xinghe" + "u42" + "10001u42" + "10001" + SdkConstant.G_2);
        assertEquals(sign, data.getString("sign"));
        // START 0, LOAD 7, LOADSUCCESS 1, SHOW 3, COMPLETE 2, SDKREWARD 8
        waitFor(() -> reports().stream().filter(r -> r.containsKey("type")).count() >= 6);
        for (Map<String, String> r : reports()) {
            if (r.containsKey("type")) {
                assertEquals(r.toString(), sign, r.get("sign"));
                assertEquals("10001u42", r.get("account"));
            }
        }
    }

    @Test
    public void loadErrorsAreReported() throws Exception {
        start("0");
        // The failure is queued after start has finished, so it hits this interstitial load rather
        // than the SDK's init. Lua hears code "6", and the report's error text names the ad type.
        TTAdSdk.failNextLoad("no fill");
        ChannelDelegate.startPlugAd(AD, "{\"adType\":\"2\"}");
        waitFor(() -> heard(FAILED) != null);
        assertEquals("{\"code\":\"6\"}", heard(FAILED));
        waitFor(() -> reported("error", "msdk插屏广告出错 code=20001  msg=no fill"));

        // A reward video load failure reports a different error text from the interstitial one.
        // The log is not cleared, so exactly two FAILED callbacks are expected.
        TTAdSdk.failNextLoad("no fill");
        ChannelDelegate.startPlugAd(AD, "{\"adType\":\"1\"}");
        waitFor(() -> reported("error", "msdk广告出错 code=20001  msg=no fill"));
        waitFor(() -> adHeard().size() == 2);
        assertEquals(List.of(FAILED, FAILED), adHeard());
    }

    @Test
    public void blankAdIdOrAdSdkNotInitedFails() throws Exception {
        start("0");
        // With the second and third ids blank or whitespace, both ad types fail.
        PlatformServer.get().setAdIds("5001", "", " ");
        // A new activity is set up so the plug picks up the changed ids, and the test waits for
        // the ad SDK to be inited again before asking for ads.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(PlugAdTest::adInited);
        ChannelDelegate.startPlugAd(AD, "{\"adType\":\"1\"}");
        ChannelDelegate.startPlugAd(AD, "{\"adType\":\"2\"}");
        waitFor(() -> adHeard().size() >= 2);
        assertEquals(List.of(FAILED, FAILED), adHeard());

        // With the first id blank the config lookup fails: an error report is sent and the next
        // reward request answers code "6".
        PlatformServer.get().setAdIds("", "r1", "i1");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> reported("error", "获取Msdk配置信息失败"));
        ChannelDelegate.startPlugAd(AD, "{\"adType\":\"1\"}");
        // The two earlier FAILED callbacks stay in the log, hence three.
        waitFor(() -> adHeard().size() >= 3);
        assertEquals("{\"code\":\"6\"}", heard(FAILED));
    }

    @Test
    public void adsVipRewardsWithoutAnAd() throws Exception {
        try {
            // The finally block puts adsVip back to "0", because the patched config singleton
            // outlives this test.
            start("1");
            ChannelDelegate.startPlugAd(AD, "{\"adType\":\"1\"}");
            waitFor(() -> adHeard().size() >= 2);
            assertEquals(List.of(CLOSED, REWARD), adHeard());
            // no "data": ChannelDelegate skips ReportAdEventLog (its own comment says so)
            assertEquals("{\"code\":\"2\"}", heard(REWARD));
        } finally {
            // The reward payload is only {"code":"2"}, with no data.
            vip("0");
        }
    }

    @Test
    public void missingPlugAnswersCode10() {
        // This test needs no ad SDK, so it skips start(vip). An unknown plug name answers with a
        // numeric code 10, not the string codes used by OfficialAd.
        TestSupport.start();
        ChannelDelegate.startPlugAd("NoSuchAd", "{\"adType\":\"1\"}");
        waitFor(() -> heard(FAILED) != null);
        assertEquals("{\"code\":10}", heard(FAILED));
    }

    @Test
    public void startPlugStartsThePlug() {
        TestSupport.start();
        ChannelDelegate.startPlug("TapCollections", "{}");
        // Starting TapCollections shows up as a request to the TapTap login path on the server.
        waitFor(() -> !PlatformServer.get().requests("/sdk/v3-3/taptap_login.do").isEmpty());

        // MicroCommunity is not integrated here: the red point is reset, then the plug's answer (code 10) follows
        ChannelDelegate.startPlug("MicroCommunity", "{}");
        waitFor(() -> "{\"code\":10}".equals(heard("microCommunityRedPointCallBack")));
        // Collects the full red-point messages, not just the names, so both the reset value 0 and
        // the code 10 answer are checked in order.
        List<String> red = ShadowLog.getLogsForTag("Lua").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("microCommunityRedPointCallBack")).collect(Collectors.toList());
        assertEquals(List.of("microCommunityRedPointCallBack(0)", "microCommunityRedPointCallBack({\"code\":10})"), red);
    }

    @Test
    public void permissionTipExplainsAsksAndAnswers() {
        MainActivity activity = TestSupport.start();
        String cam = Manifest.permission.CAMERA;
        String param = "{\"permissions\":[\"" + cam + "\"],\"desc\":\"拍照需要相机权限\"}";
        ChannelDelegate.showPermissionTip(param);
        // The tip dialog shows the given description and the permission's name. Cancelling answers
        // result "0" without asking the system.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog tip = ShadowDialog.getLatestDialog();
        String shown = TestSupport.texts(tip.getWindow().getDecorView());
        assertTrue(shown, shown.contains("拍照需要相机权限") && shown.contains("CAMERA"));
        tip.findViewById(R.id.lt_permission_tip_cancel).performClick();
        assertEquals("{\"result\":\"0\",\"permission\":\"" + cam + "\"}", heard("onPermissionTipResult"));

        ChannelDelegate.showPermissionTip(param);
        // getLatestDialog still returns the first, cancelled tip until the new one is created, so
        // the test waits for a different dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != tip);
        ShadowDialog.getLatestDialog().findViewById(R.id.lt_permission_tip_ok).performClick();
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(cam), List.of(asked.requestedPermissions));
        // The grant must be in place before the result is delivered. It also makes the third call
        // below find the permission already granted.
        shadowOf(activity.getApplication()).grantPermissions(cam);
        // Result "1" only reaches Lua after the activity's onRequestPermissionsResult is fed the
        // grant.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("{\"result\":\"1\",\"permission\":\"" + cam + "\"}", heard("onPermissionTipResult"));

        // granted now: answered at once, no screen
        Dialog asking = ShadowDialog.getLatestDialog();
        ChannelDelegate.showPermissionTip(param);
        // A third onPermissionTipResult arrives and the latest dialog stays the same one, so no
        // tip was shown.
        waitFor(() -> ShadowLog.getLogsForTag("Lua").stream().filter(l -> l.msg.startsWith("onPermissionTipResult(")).count() == 3);
        assertSame(asking, ShadowDialog.getLatestDialog());
    }

    @Test
    public void lifecycleIsForwardedToPlugs() throws Exception {
        start("0");
        // A second activity is built and the test waits for the ad plug to init again, so the ad
        // is played under this controller's lifecycle.
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(PlugAdTest::adInited);
        play("{\"adType\":\"1\"}", List.of(START, CLOSED, REWARD, CLOSED));
        Field f = OfficialAd.class.getDeclaredField("mTTRewardVideoAd");
        f.setAccessible(true);
        // The loaded reward ad is read from OfficialAd's private field. It is ready after playing
        // and no longer ready once pause, stop and destroy reach the plugs.
        TTRewardVideoAd ad = (TTRewardVideoAd) f.get(PlugManager.getInstance().getToolPlug(AD, null));
        assertTrue(ad.getMediationManager().isReady());
        game.pause().stop().destroy();
        assertFalse(ad.getMediationManager().isReady());
    }
}
