/*
 * Robolectric tests for the framework under the SDK bridge: when the delayed-init runnable runs
 * relative to the SDK-inited callback, manifest lookups, the writable folder, file copying,
 * permission status and requests, and forwarding of activity callbacks. Most tests clear
 * ToolUtil.delayInitRunnable and start MainActivity through TestSupport; the lifecycle test builds
 * the activity itself with a Robolectric controller. Permission states are set on the application
 * shadow and rationale flags on the package manager shadow before calling QCPermissionHelper.
 */
package com.privirix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.pritatix.platform.PlatformServer;
import com.privirix.sdk.QCPermissionHelper;
import com.privirix.sdk.QCPermissionStatus;
import com.privirix.sdk.Toolkit.FileUtil;
import com.privirix.sdk.Toolkit.ToolUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The game framework the bridge rests on: init order, manifest data, files, permissions, lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;

    @Test
    public void delayInitRunnableRunsBeforeLuaHearsSdkInited() {
        final List<String> heardWhenRun = new ArrayList<>();
        // The runnable records what heard returned for the SDK-inited callback at the moment it
        // ran; "[null]" shows Lua had not yet heard it, while afterwards it has.
        ToolUtil.delayInitRunnable = () -> heardWhenRun.add(String.valueOf(TestSupport.heard("onPritaTixSdkInited")));
        TestSupport.start();
        assertEquals("[null]", heardWhenRun.toString());
        assertEquals("", TestSupport.heard("onPritaTixSdkInited"));
        assertTrue(ToolUtil.delayInitPlugins);
    }

    @Test
    public void manifestDataAndWritablePath() throws Exception {
        // No delayed-init runnable is wanted in this test.
        ToolUtil.delayInitRunnable = null;
        Activity activity = TestSupport.start();
        assertEquals("wx0000000000000000", ToolUtil.FindManifestData("WechateAppID"));
        // a number-like value comes back as the same text
        assertEquals("1000000000", ToolUtil.FindManifestData("WeiboAppKey"));
        assertEquals("http://127.0.0.1:18080/pay/wechat/preorder", ToolUtil.FindManifestData("WechatPurchasePreURL"));
        // An absent key gives null rather than an exception.
        assertNull(ToolUtil.FindManifestData("NoSuchKey"));

        File dir = new File(ToolUtil.getWritablePath());
        // The writable path is the app's files folder.
        assertEquals(activity.getFilesDir().getAbsolutePath(), dir.getAbsolutePath());
        assertTrue(dir.isDirectory() && dir.canWrite());
        File probe = new File(dir, "probe.txt");
        Files.write(probe.toPath(), "ok".getBytes("UTF-8"));
        assertEquals("ok", new String(Files.readAllBytes(probe.toPath()), "UTF-8"));
    }

    @Test
    public void copyFileCopiesAndAnswersFalseWhenItCannot() throws Exception {
        ToolUtil.delayInitRunnable = null;
        TestSupport.start();
        File dir = new File(ToolUtil.getWritablePath());
        File src = new File(dir, "src.lua");
        // 20000 bytes whose values cycle through the byte range: the cast wraps, so i = 200 gives
        // -56 and i = 256 gives 0.
        byte[] content = new byte[20000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        Files.write(src.toPath(), content);
        // Neither a nor a/b exists yet, so a successful copy has to create the parent folders.
        File dst = new File(dir, "a/b/dst.lua");
        assertTrue(FileUtil.copyFile(src.getPath(), dst.getPath()));
        assertArrayEquals(content, Files.readAllBytes(dst.toPath()));

        // a copy over an existing file replaces it
        Files.write(src.toPath(), "short".getBytes("UTF-8"));
        assertTrue(FileUtil.copyFile(src.getPath(), dst.getPath()));
        assertEquals("short", new String(Files.readAllBytes(dst.toPath()), "UTF-8"));

        File missing = new File(dir, "missing.lua");
        File dst2 = new File(dir, "c/dst2.lua");
        assertFalse(FileUtil.copyFile(missing.getPath(), dst2.getPath()));
        // A failed copy leaves no destination file behind.
        assertFalse(dst2.exists());
        // the destination is a folder: cannot be written
        assertFalse(FileUtil.copyFile(src.getPath(), dir.getPath()));
    }

    @Test
    public void permissionStatusFollowsTheRealStateAndRequestsOnlyWhatIsMissing() {
        ToolUtil.delayInitRunnable = null;
        Activity activity = TestSupport.start();
        QCPermissionHelper helper = QCPermissionHelper.getInstance();
        // Camera is granted; storage and audio are denied and not yet asked.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        shadowOf(activity.getApplication()).denyPermissions(STORAGE, AUDIO);
        ShadowActivity shadow = shadowOf(activity);

        assertEquals(QCPermissionStatus.PERMISSION_GRANTED, helper.getPermissionStatus(activity, CAMERA));
        // not asked yet: can still be asked
        assertEquals(QCPermissionStatus.PERMISSION_DENIED, helper.getPermissionStatus(activity, STORAGE));

        // True means a request was made; it asks only for the missing permissions, in the given
        // order, with the caller's request code.
        assertTrue(helper.requestPermissions(activity, new String[] {CAMERA, STORAGE, AUDIO}, 7));
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[] {STORAGE, AUDIO}, request.requestedPermissions);
        assertEquals(7, request.requestCode);

        // denied once (the system would show a rationale) vs denied with "don't ask again"
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // A denied permission with a rationale to show is DENIED, and one without is DISABLED.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(AUDIO, false);
        assertEquals(QCPermissionStatus.PERMISSION_DENIED, helper.getPermissionStatus(activity, STORAGE));
        assertEquals(QCPermissionStatus.PERMISSION_DISABLED, helper.getPermissionStatus(activity, AUDIO));

        // all granted: nothing asked
        shadowOf(activity.getApplication()).grantPermissions(STORAGE, AUDIO);
        // With nothing missing it returns false and asks nothing, so the last request seen is
        // still the earlier one.
        assertFalse(helper.requestPermissions(activity, new String[] {CAMERA, STORAGE, AUDIO}, 8));
        assertSame(request, shadow.getLastRequestedPermission());
        assertEquals(QCPermissionStatus.PERMISSION_GRANTED, helper.getPermissionStatus(activity, AUDIO));
    }

    @Test
    public void lifecycleForwardingReachesTheDelegates() {
        ToolUtil.delayInitRunnable = null;
        // This test builds the activity itself, so it starts and resets the server directly.
        PlatformServer.start().reset();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for the SDK-inited callback so that forwarding happens on a fully set-up activity.
        TestSupport.waitFor(() -> TestSupport.heard("onPritaTixSdkInited") != null);
        MainActivity activity = controller.get();

        // a refused storage request (WechatDelegate's code 126) reaches Lua
        activity.onRequestPermissionsResult(126, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        // Lua hears the refused permission by the part of its name after the last dot.
        assertEquals("{\"name\":\"WRITE_EXTERNAL_STORAGE\"}", TestSupport.heard("onRequestPermissionsFail"));
        // These forwarding calls have no assertion; the test only needs them to run through
        // without throwing.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, new Intent());
        controller.newIntent(new Intent(activity, MainActivity.class));

        // A full teardown through the controller must reach destroy.
        controller.pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }
}
