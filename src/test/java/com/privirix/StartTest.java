/*
 * Starts the host through TestSupport, checks that Lua heard the init callback with an empty
 * argument, then calls login and waits until a dialog is showing. The last check only asks that
 * the dialog's visible texts are non-empty.
 */
package com.privirix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.ChannelDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The README's start: the host's part, from MainActivity to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsReachesLuaAndOpensTheLoginScreen() {
        TestSupport.start();
        assertEquals("", TestSupport.heard("onPritaTixSdkInited"));

        ChannelDelegate.login();
        // The login dialog is not there right after the call, so the main looper is idled until
        // the latest dialog exists and is showing.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog screen = ShadowDialog.getLatestDialog();

        String shown = TestSupport.texts(screen.getWindow().getDecorView());
        System.out.println("Screen: " + shown);
        assertTrue(shown.length() > 0);
    }
}
