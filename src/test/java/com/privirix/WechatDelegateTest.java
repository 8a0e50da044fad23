/*
 * Covers WechatDelegate's shares, share result, pre-order, charge and pay result, without WeChat
 * installed. start() launches the host and replaces WechatDelegate's private static sApi with a
 * proxy, which records each sendReq argument in sent and then forwards every call to the real
 * IWXAPI. Tests therefore assert on the exact request objects, while the real OpenSDK still runs
 * and reports false. Results are read from logs: WechatDelegate's own tag, the OpenSDK's tag and
 * the Lua callbacks. Pre-order calls go to the local PlatformServer, whose recorded requests are
 * checked too. Manifest meta-data is edited live to drive the purchase failure branches.
 */
package com.privirix;

import static com.privirix.TestSupport.heard;
import static com.privirix.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.*;
import android.content.pm.ApplicationInfo;
import android.graphics.*;

import com.WechatDelegate;
import com.WechatUtil;
import com.pritatix.platform.PlatformServer;
import com.privirix.sdk.Toolkit.ToolUtil;
import com.privirix.sdk.addition.purchase.PurchaseTransaction;
import com.privirix.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.*;
import com.tencent.mm.opensdk.modelmsg.*;
import com.tencent.mm.opensdk.modelpay.*;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.*;
import java.lang.reflect.*;
import java.net.URL;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** WechatDelegate's shares, share result, pre-order, charge and pay result. */
@RunWith(RobolectricTestRunner.class)
public class WechatDelegateTest {
    /**
     * 32 * 1024 - 1 = 32767 bytes, the largest thumbnail size shareReq accepts and the target
     * given to bitmap2Bytes.
     */
    private static final int LIMIT = 32 * 1024 - 1;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Passed to onRequestPermissionsResult together with grant codes 0 (granted) or -1 (refused).
     */
    private static final String[] PERMS = {STORAGE};
    /** What WechatDelegate hands to the real OpenSDK's sendReq. */
    private final List<BaseReq> sent = new CopyOnWriteArrayList<>();

    private MainActivity start() throws Exception {
        MainActivity a = TestSupport.start();
        Field f = WechatDelegate.class.getDeclaredField("sApi");
        f.setAccessible(true);
        IWXAPI real = (IWXAPI) f.get(null);
        // Forwarding to the real object keeps the OpenSDK's own behaviour and return values, so
        // WechatDelegate's "result: false" logs still appear.
        f.set(null, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class}, (p, m, args) -> {
            if (m.getName().equals("sendReq")) {
                sent.add((BaseReq) args[0]);
            }
            return m.invoke(real, args);
        }));
        return a;
    }

    private static boolean logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(msg));
    }

    private static boolean said(String msg) { // WechatDelegate's own log
        return logged("WechatDelegate", msg);
    }

    /**
     * Counts every Lua call with that name, whereas heard only returns the latest, so repeats can
     * be told apart.
     */
    private static long count(String luaName) {
        return ShadowLog.getLogsForTag("Lua").stream().filter(l -> l.msg.startsWith(luaName + "(")).count();
    }

    /**
     * Each share must pass the request's own checkArgs, and a thumbnail, if any, must be at most
     * LIMIT bytes.
     */
    private static SendMessageToWX.Req shareReq(BaseReq r) {
        SendMessageToWX.Req req = (SendMessageToWX.Req) r;
        assertTrue(req.checkArgs());
        assertTrue(req.message.thumbData == null || req.message.thumbData.length <= LIMIT);
        return req;
    }

    @Test
    public void initSdkRegistersWithTheManifestAppIdAndWechatIsNotInstalled() throws Exception {
        start();
        assertTrue(ToolUtil.FindManifestData("WechateAppID").startsWith("wx"));
        // Registration fails without WeChat installed, so the init result WechatDelegate logs is
        // false.
        assertTrue(logged("MicroMsg.SDK.WXApiImplV10", "register app failed"));
        assertTrue(said("Wechat sdk init result : false"));
        assertFalse(WechatDelegate.isWXAppInstalled());
    }

    @Test
    public void sendTextSendsATextRequest() throws Exception {
        start();
        // The last argument comes back to Lua on success; the share-result test uses 5 and then
        // hears "5".
        WechatDelegate.sendText("来玩", 1, 7);
        SendMessageToWX.Req req = shareReq(sent.get(0));
        assertEquals("来玩", ((WXTextObject) req.message.mediaObject).text);
        assertEquals(1, req.scene);
        assertTrue(req.transaction.startsWith("text"));
        assertTrue(said("Send text to wechat result: false"));
    }

    @Test
    public void sendLinkURLSendsAWebpageWithTheShareIconThumbnail() throws Exception {
        start();
        WechatDelegate.sendLinkURL("https://game.example/s", "标题", "描述", 0, 2);
        SendMessageToWX.Req req = shareReq(sent.get(0));
        assertEquals("https://game.example/s", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("标题", req.message.title);
        assertEquals("描述", req.message.description);
        assertNotNull(BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length));
        assertTrue(said("Send link url to wechat result: false"));
    }

    @Test
    public void sendImageURLDownloadsTheThumbnailFromTheStandIn() throws Exception {
        start();
        // Resolving "/static/share.png" against the pre-order URL keeps its scheme, host and port
        // and replaces the path, so the image is served by the local server.
        String url = new URL(new URL(ToolUtil.FindManifestData("WechatPurchasePreURL")), "/static/share.png").toString();
        WechatDelegate.sendImageURL(url, 0, 4);
        waitFor(() -> said("Send image url to wechat result :false"));
        SendMessageToWX.Req req = shareReq(sent.get(0));
        assertEquals(url, ((WXImageObject) req.message.mediaObject).imagePath);
        // The downloaded image is scaled into a thumbnail 150 pixels wide, and exactly one
        // download request is made.
        assertEquals(150, BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length).getWidth());
        assertEquals(1, PlatformServer.get().requests("/static/share.png").size());

        // a page that is no image: the user is told, nothing is sent
        WechatDelegate.sendImageURL(new URL(new URL(url), "/page/share").toString(), 0, 5);
        waitFor(() -> "图片加载失败".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // Still one request in sent, so the failed load sent nothing.
        assertEquals(1, sent.size());
    }

    /**
     * Writes a 300 by 200 PNG under WechatDelegate's WRITABLE_PATH and returns its file.
     */
    private static File writableImage(String name) throws Exception {
        Field f = WechatDelegate.class.getDeclaredField("WRITABLE_PATH");
        f.setAccessible(true);
        File file = new File((String) f.get(null), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void sendImageAsksForStorageThenReplaysTheShareThroughTheCopyPath() throws Exception {
        MainActivity a = start();
        File src = writableImage("shot.png");
        WechatDelegate.sendImage("shot.png", 60, 40, 1, 3);
        // Without storage permission, sendImage asks with request code 126 and keeps the share
        // instead of sending it.
        assertEquals(126, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(sent.isEmpty()); // kept, not sent

        shadowOf(a.getApplication()).grantPermissions(STORAGE);
        // Granting and then answering request 126 replays the kept share; the path sent is a copy
        // with the same name and byte length, not the source file.
        a.onRequestPermissionsResult(126, PERMS, new int[] {0});
        SendMessageToWX.Req req = shareReq(sent.get(0));
        String path = ((WXImageObject) req.message.mediaObject).imagePath;
        assertNotEquals(src.getPath(), path);
        assertTrue(path.endsWith("/shot.png") && new File(path).length() == src.length());
        assertEquals(1, req.scene);
    }

    @Test
    public void sendImageDeniedDisabledOrMissingFile() throws Exception {
        MainActivity a = start();
        WechatDelegate.sendImage("shot.png", 60, 40, 0, 3);
        // A refusal (-1) reaches Lua as a JSON object naming the permission.
        a.onRequestPermissionsResult(126, PERMS, new int[] {-1});
        assertEquals("{\"name\":\"WRITE_EXTERNAL_STORAGE\"}", heard("onRequestPermissionsFail"));

        // asked before, refused, no rationale: disabled, Lua hears it again without a new request
        WechatDelegate.sendImage("shot.png", 60, 40, 0, 3);
        assertEquals(2, count("onRequestPermissionsFail"));

        shadowOf(a.getApplication()).grantPermissions(STORAGE);
        // With permission granted, a missing file only toasts, and nothing is sent.
        WechatDelegate.sendImage("missing.png", 60, 40, 0, 3);
        assertEquals("分享的图片文件不存在", ShadowToast.getTextOfLatestToast());
        assertTrue(sent.isEmpty());
    }

    @Test
    public void fileProviderPathGivesAContentUri() throws Exception {
        MainActivity a = start();
        Context ctx = a.getApplicationContext();
        // getFileUri is private and static and is called reflectively; a file under the external
        // files dir maps to the fileprovider authority with the share_images path.
        Method m = WechatDelegate.class.getDeclaredMethod("getFileUri", Context.class, File.class);
        m.setAccessible(true);
        String uri = (String) m.invoke(null, ctx, new File(ctx.getExternalFilesDir(null), "shot.png"));
        assertEquals("content://com.privirix.fileprovider/share_images/shot.png", uri);
    }

    @Test
    public void shareResultToastsAndOnlySuccessReachesLua() throws Exception {
        start();
        WechatDelegate.sendText("a", 0, 5);
        // Codes and expected toasts line up by index, with -1 standing for any other code. Each
        // code toasts, but Lua keeps exactly one success with "5" after all four, so only ERR_OK
        // reaches it.
        int[] codes = {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED, -1};
        String[] toasts = {"分享成功", "分享已取消", "分享被拒绝", "分享失败，未知错误"};
        for (int i = 0; i < codes.length; i++) {
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = codes[i];
            WechatDelegate.getWXAPIEventHandler().onResp(resp);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals("5", heard("onWechatShareSucc"));
            assertEquals(1, count("onWechatShareSucc"));
        }
    }

    @Test
    public void buyPurchaseChargesWithTheStandInPreOrder() throws Exception {
        start();
        WechatDelegate.buyPurchase("gem_60", "6", "CNY", "u1");
        // buyPurchase first posts a pre-order with the sku and a 32-character transactionId, then
        // sends a PayReq built from the answer, with the manifest appId and "Sign=WXPay".
        waitFor(() -> said("Wechat sendReq ret :false"));
        Map<String, String> order = PlatformServer.get().requests("/pay/wechat/preorder").get(0);
        assertEquals("gem_60", order.get("sku"));
        assertEquals(32, order.get("transactionId").length());
        PayReq req = (PayReq) sent.get(0);
        assertTrue(req.checkArgs());
        assertEquals(ToolUtil.FindManifestData("WechateAppID"), req.appId);
        assertEquals("Sign=WXPay", req.packageValue);
        assertNull(heard("onRechargeFail"));
    }

    @Test
    public void payResultReachesLuaWithTheSku() throws Exception {
        start();
        WechatDelegate.buyPurchase("gem_6", "1", "CNY", "u1");
        waitFor(() -> !sent.isEmpty());
        // The pay entry activity is only created; a new PayResp has error code 0, so Lua hears the
        // sku as a success and a purchase event with code 0. Cancel gives a failure and code 3.
        WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
        PayResp resp = new PayResp();
        pay.onResp(resp);
        assertEquals("gem_6", heard("onRechargeSuccess"));
        assertEquals("{\"event\":\"purchase\",\"code\":0}", heard("onAdditionEvent"));
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        pay.onResp(resp);
        assertEquals("gem_6", heard("onRechargeFail"));
        assertEquals("{\"event\":\"purchase\",\"code\":3}", heard("onAdditionEvent"));
    }

    @Test
    public void buyPurchaseFailuresReachLuaWithTheSku() throws Exception {
        MainActivity a = start();
        // The package's live meta-data is edited, so each buyPurchase reads the changed pre-order
        // URL.
        ApplicationInfo info = shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).applicationInfo;
        String preUrl = info.metaData.getString("WechatPurchasePreURL");
        info.metaData.remove("WechatPurchasePreURL");
        // No pre-order URL fails at once, with event code 1; a URL ending in "/gone" fails after
        // the request, with code 2; a price of "0" against the real URL also fails.
        WechatDelegate.buyPurchase("no_url", "6", "CNY", "u1");
        assertEquals("no_url", heard("onRechargeFail"));
        assertEquals("{\"event\":\"purchase\",\"code\":1}", heard("onAdditionEvent"));

        info.metaData.putString("WechatPurchasePreURL", preUrl + "/gone");
        WechatDelegate.buyPurchase("bad_pre", "6", "CNY", "u1");
        waitFor(() -> "bad_pre".equals(heard("onRechargeFail")));
        assertEquals("{\"event\":\"purchase\",\"code\":2}", heard("onAdditionEvent"));

        info.metaData.putString("WechatPurchasePreURL", preUrl);
        WechatDelegate.buyPurchase("retcode", "0", "CNY", "u1");
        waitFor(() -> "retcode".equals(heard("onRechargeFail")));

        // A transaction whose extra has no sign fails inside charge: Lua hears its sku, a toast
        // asks to retry, and no request reaches sendReq.
        PurchaseTransaction trans = new PurchaseTransaction("6", "6", "CNY", "t1", null);
        trans.AddData("sku", "no_sign");
        trans.AddData("extra", "{\"appid\":\"wx1\",\"partnerid\":\"1\"}");
        WechatDelegate.charge(trans);
        assertEquals("no_sign", heard("onRechargeFail"));
        assertEquals("Failed to recharge, please retry again.", ShadowToast.getTextOfLatestToast());
        assertTrue(sent.isEmpty());
    }

    @Test
    public void bitmap2BytesKeepsALargeBitmapUnderTheLimit() {
        // Every third pixel in each direction gets a random colour from a fixed seed, which makes
        // the bitmap hard to compress while keeping the run repeatable.
        Bitmap big = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        Random r = new Random(1);
        for (int y = 0; y < 900; y += 3) {
            for (int x = 0; x < 1200; x += 3) {
                big.setPixel(x, y, 0xFF000000 | r.nextInt(0xFFFFFF));
            }
        }
        byte[] bytes = WechatUtil.bitmap2Bytes(big, LIMIT); // plain JPEG 100: about 1.7 MB
        // bitmap2Bytes must bring the result down to at most 32767 bytes and still decode as an
        // image.
        assertTrue(bytes.length + " bytes", bytes.length > 0 && bytes.length <= LIMIT);
        assertNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    }
}
