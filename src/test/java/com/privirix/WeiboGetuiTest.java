/*
 * Robolectric tests that drive the app's Weibo share and Getui push wrappers through a started
 * MainActivity. The Weibo tests trigger a share and take the next activity the main activity
 * started, which must be the SDK's ShareTransActivity. They then rebuild the WeiboMultiMessage
 * from that intent's extras and check its text, image or web page fields, and feed result codes
 * back through onActivityResult. The Getui tests call GetuiDelegate's static methods and read the
 * last log line under the GetuiDelegate tag. Several tests null static fields by reflection so
 * that the next start or init sees a fresh state, so the order of reset and start within a test
 * matters.
 */
package com.privirix;

import static com.privirix.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.igexin.sdk.PushManager;
import com.pritatix.sdk.SdkConfigManager;
import com.privirix.getui.GetuiDelegate;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.ShareTransActivity;
import com.sina.weibo.sdk.web.WebActivity;
import com.sina.weibo.sdk.web.WebData;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** WeiboDelegate + WBShareActivity (real Weibo SDK), GetuiDelegate (Getui stand-in). */
@RunWith(RobolectricTestRunner.class)
public class WeiboGetuiTest {
    /**
     * Reflection helper that makes a private field readable and writable; for static fields,
     * callers pass null as the receiver to get or set.
     */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Returns the message of the most recent log entry under the tag, or null when nothing was
     * logged under it.
     */
    private static String last(String tag) {
        List<ShadowLog.LogItem> l = ShadowLog.getLogsForTag(tag);
        return l.isEmpty() ? null : l.get(l.size() - 1).msg;
    }

    /** The share the SDK started (ShareTransActivity, from MainActivity). */
    private static Intent sent(Activity a) {
        // The share can start after the call returns, so it polls until an activity is queued.
        // getNextStartedActivity then removes that activity from the queue, so a second call sees
        // the one after it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareTransActivity.class.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * Decodes the share payload from the intent's extras into a fresh WeiboMultiMessage, so
     * assertions see the text, image and media objects as the SDK packed them.
     */
    private static WeiboMultiMessage msg(Intent i) {
        WeiboMultiMessage m = new WeiboMultiMessage();
        m.readFromBundle(i.getExtras());
        return m;
    }

    @Test
    public void weiboInitRegistersWithManifestKeyAndShareTextGoesThroughSdk() throws Exception {
        field(com.sina.weibo.sdk.a.class, "a").set(null, false); // the SDK registers once a process
        MainActivity a = start();
        shadowOf(a.getApplication()).checkActivities(true); // as on a device: only declared activities start
        // Registration is only seen after start returns, so the test waits for WeiboDelegate's log
        // line before sharing. The Weibo app is absent here, so the share takes the SDK's web
        // path.
        waitFor(() -> ShadowLog.getLogsForTag("WeiboDelegate").stream().anyMatch(l -> l.msg.startsWith("WBAPIFactory registerApp")));
        assertFalse(WeiboDelegate.isWeiboAppInstalled());

        WeiboDelegate.shareText("你好微博", 1);
        Intent i = sent(a);
        assertEquals("你好微博", msg(i).textObject.text);
        // The app key handed to the SDK must equal the WeiboAppKey meta-data. String.valueOf also
        // covers a meta-data value stored as a number rather than a string.
        Object key = a.getPackageManager().getApplicationInfo(a.getPackageName(),
                PackageManager.GET_META_DATA).metaData.get("WeiboAppKey");
        assertEquals(String.valueOf(key), ((WebData) i.getParcelableExtra("web_data")).b().getAppKey());
        // no Weibo app: the SDK's own ShareTransActivity goes on to its WebActivity
        ShareTransActivity trans = Robolectric.buildActivity(ShareTransActivity.class, i).setup().get();
        assertEquals(WebActivity.class.getName(), shadowOf(trans).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareImageFromWritablePathFile() throws Exception {
        MainActivity a = start();
        // The file goes into the delegate's WRITABLE_PATH directory because the test expects
        // shareImage to find the bare name "weibo_shot.png" there. An 8x8 PNG is enough to give
        // non-empty imageData.
        File f = new File((String) field(WeiboDelegate.class, "WRITABLE_PATH").get(null), "weibo_shot.png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        WeiboDelegate.shareImage("配图", "weibo_shot.png", "", 2);
        WeiboMultiMessage m = msg(sent(a));
        assertEquals("配图", m.textObject.text);
        assertTrue(m.imageObject.imageData.length > 0);
        assertEquals("", heard("onShareImageDownloaded"));
    }

    @Test
    public void shareImageFromUrlAndAFailedLoad() {
        MainActivity a = start();
        String host = SdkConfigManager.getInstance().getUrlApi("pay").replace("/pay/order", "");
        // A URL that fails to load must show the failure toast and report an empty
        // onShareImageDownloaded value. It must also start no share, as checked below.
        WeiboDelegate.shareImage("t", "", host + "/static/missing.png", 2);
        waitFor(() -> "图片加载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", heard("onShareImageDownloaded"));
        assertNull(shadowOf(a).getNextStartedActivity());

        // Logs and toasts are cleared between cases so that the waits and heard checks only see
        // the next attempt.
        ShadowLog.clear();
        ShadowToast.reset();
        WeiboDelegate.shareImage("t", "missing.png", "", 2); // a local file that is not there
        waitFor(() -> "图片加载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", heard("onShareImageDownloaded"));

        ShadowLog.clear();
        WeiboDelegate.shareImage("t", "", host + "/static/share.png", 2);
        assertTrue(msg(sent(a)).imageObject.imageData.length > 0);
        assertEquals("", heard("onShareImageDownloaded"));
    }

    @Test
    public void shareLinkURLWithIconThumbnail() {
        MainActivity a = start();
        // No image is passed, yet thumbData must be non-empty, so the delegate has to supply a
        // thumbnail of its own.
        WeiboDelegate.shareLinkURL("标题", "描述", "https://example.com/p", 4);
        WebpageObject w = (WebpageObject) msg(sent(a)).mediaObject;
        assertEquals("标题", w.title);
        assertEquals("描述", w.description);
        assertEquals("https://example.com/p", w.actionUrl);
        assertTrue(w.thumbData.length > 0);
    }

    @Test
    public void shareResultsThroughOnActivityResult() {
        MainActivity a = start();
        WeiboDelegate.shareText("x", 5);
        sent(a);
        // Results arrive on request code 10001 with the _weibo_resp_errcode extra. Errcode 0 must
        // report the share code 5 given to shareText and toast success, while 2 and 1 give the
        // failure and cancel toasts and report no success.
        a.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("_weibo_resp_errcode", 0));
        assertEquals("5", heard("onWeiboShareSucc"));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

        ShadowLog.clear();
        a.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("_weibo_resp_errcode", 2));
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
        a.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("_weibo_resp_errcode", 1));
        assertEquals("分享取消", ShadowToast.getTextOfLatestToast());
        assertNull(heard("onWeiboShareSucc"));
    }

    @Test
    public void wbShareActivityClosesOnlyWithoutRegisteredApi() throws Exception {
        start();
        // While start has left mWBAPI set, WBShareActivity stays open. After the static field is
        // nulled, it finishes during setup.
        assertFalse(Robolectric.buildActivity(WBShareActivity.class).setup().get().isFinishing());
        field(WeiboDelegate.class, "mWBAPI").set(null, null);
        assertTrue(Robolectric.buildActivity(WBShareActivity.class).setup().get().isFinishing());
    }

    // ---------------------------------------------------------------- Getui

    @Test
    public void getuiInitClientIdAndVersion() throws Exception {
        // Nulling the PushManager singleton before start makes getClientId return "" until init
        // runs. After start, the init log and the non-empty client id and version show that init
        // completed.
        field(PushManager.class, "sInstance").set(null, null);
        assertEquals("", GetuiDelegate.getClientId());
        start();
        assertEquals("getui sdk init over.", last("GetuiDelegate"));
        assertFalse(GetuiDelegate.getClientId().isEmpty());
        assertFalse(GetuiDelegate.getVersion().isEmpty());
    }

    @Test
    public void bindAndUnbindAliasLogOkOrFail() {
        start();
        GetuiDelegate.bindAlias("player1");
        assertEquals("bindAlias ok", last("GetuiDelegate"));
        GetuiDelegate.unBindAlias("player1");
        assertEquals("unBindAlias ok", last("GetuiDelegate"));
        // Unbinding the same alias a second time fails, and binding an empty alias fails as well.
        GetuiDelegate.unBindAlias("player1");
        assertEquals("unBindAlias fail", last("GetuiDelegate"));
        GetuiDelegate.bindAlias("");
        assertEquals("bindAlias fail", last("GetuiDelegate"));
    }

    @Test
    public void turnPushOffAndOn() {
        start();
        GetuiDelegate.turnOffPush();
        assertFalse(GetuiDelegate.isPushTurnedOn());
        GetuiDelegate.turnOnPush();
        assertTrue(GetuiDelegate.isPushTurnedOn());
    }

    @Test
    public void setTagSplitsAndLogsTheHintOfEachResult() throws Exception {
        MainActivity a = start();
        // Nulling sInstance after start makes setTag report that the service is not initialised.
        // Init is then called directly on a new GetuiDelegate with false to bring it back.
        field(PushManager.class, "sInstance").set(null, null);
        GetuiDelegate.setTag("a");
        assertEquals("设置标签失败, 服务未初始化成功", last("GetuiDelegate"));
        new GetuiDelegate().init(a, false);
        // Each case checks the hint for one result: an empty segment between "||" and a repeated
        // tag come first. Then come 201 tags ("t" plus 200 more "|t", one over the 200 limit) and
        // a valid split into [a, b, c], also seen in PushManager's log. Last, an immediate second
        // call is refused as too frequent.
        GetuiDelegate.setTag("a||b");
        assertEquals("设置标签失败, tag 为空", last("GetuiDelegate"));
        GetuiDelegate.setTag("dup|x|dup");
        assertEquals("设置标签失败, 标签重复", last("GetuiDelegate"));
        GetuiDelegate.setTag("t" + "|t".repeat(200));
        assertEquals("设置标签失败, tag数量过大, 最大不能超过200个", last("GetuiDelegate"));
        GetuiDelegate.setTag("a|b|c");
        assertEquals("设置标签成功", last("GetuiDelegate"));
        assertEquals("setTag: [a, b, c]", last("PushManager"));
        GetuiDelegate.setTag("d");
        assertEquals("设置标签失败, 频率过快, 两次间隔应大于1s", last("GetuiDelegate"));
    }

    @Test
    public void permissionDenialWarnsForCode1234Only() {
        MainActivity a = start();
        String[] one = {"android.permission.READ_PHONE_STATE"};
        String[] two = {one[0], "android.permission.WRITE_EXTERNAL_STORAGE"};
        int no = PackageManager.PERMISSION_DENIED;
        int ok = PackageManager.PERMISSION_GRANTED;
        // Only request code 1234 with at least one denied result logs the warning. A denial under
        // 4321 and all-granted arrays under 1234 must not log it.
        a.onRequestPermissionsResult(4321, one, new int[] {no});
        a.onRequestPermissionsResult(1234, one, new int[] {ok});
        a.onRequestPermissionsResult(1234, two, new int[] {ok, ok});
        assertFalse(last("GetuiDelegate").startsWith("We highly"));
        a.onRequestPermissionsResult(1234, one, new int[] {no});
        assertTrue(last("GetuiDelegate").startsWith("We highly recommend"));
        // The log is cleared so that the warning must come from the mixed granted and denied array
        // alone.
        ShadowLog.clear();
        a.onRequestPermissionsResult(1234, two, new int[] {ok, no});
        assertTrue(last("GetuiDelegate").startsWith("We highly recommend"));
    }
}
