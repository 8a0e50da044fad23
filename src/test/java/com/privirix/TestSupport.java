package com.privirix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritatix.platform.PlatformServer;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Starts the program as the host does and reads what Lua heard (the bridge logs under the tag "Lua"). */
public final class TestSupport {
    private TestSupport() {}

    /** The platform stand-in, then MainActivity; returns once Lua heard onPritaTixSdkInited. */
    public static MainActivity start() {
        PlatformServer.start().reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> heard("onPritaTixSdkInited") != null);
        return activity;
    }

    /** The last value Lua heard under that name, or null. */
    public static String heard(String name) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Lua");
        for (int i = logs.size() - 1; i >= 0; i--) {
            String msg = logs.get(i).msg;
            if (msg.startsWith(name + "(")) {
                return msg.substring(name.length() + 1, msg.length() - 1);
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds (background HTTP answers arrive there). */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** The texts a view tree shows, in order. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString().trim();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence shown = tv.length() > 0 ? tv.getText() : tv.getHint();
            if (shown != null && shown.length() > 0) {
                sb.append(shown).append(" | ");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }
}
