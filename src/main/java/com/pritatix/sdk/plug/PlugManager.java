/*
 * Keeps one map from config plug name to a ToolPlug object. init rebuilds it from
 * SdkConfigManager's plug config: it loads each class by reflection and calls the plug's init
 * before storing it, and a failure skips only that plug. isPlugSupport and getToolPlug look plugs
 * up by the same names. The lifecycle methods walk the map and call only plugs that implement
 * IActivityActionListener. Until init has run the map is empty, so lookups give false or null and
 * lifecycle calls do nothing.
 */
package com.pritatix.sdk.plug;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.plug.base.ToolPlug;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 插件管理
 * Creates the plugs named in the config ("plugs": name -> class name) by reflection at SDK init, hands
 * them out by name and forwards the activity's lifecycle to the plugs that implement
 * IActivityActionListener.
 */
public class PlugManager {
    private static final String TAG = "PlugManager";

    private static PlugManager sInstance;

    /**
     * A LinkedHashMap keeps insertion order, so lifecycle calls reach plugs in the order init
     * created them.
     */
    private final Map<String, ToolPlug> mPlugs = new LinkedHashMap<String, ToolPlug>();

    /**
     * 需要Activity生命周期的插件实现此接口
     */
    public interface IActivityActionListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);

        void onStart();

        void onStop();

        void onPause();

        void onResume();

        void onDestroy();

        boolean onNewIntent(Intent intent);
    }

    private PlugManager() {
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized PlugManager getInstance() {
        if (sInstance == null) {
            sInstance = new PlugManager();
        }
        return sInstance;
    }

    /**
     * 初始化配置的插件. A plug whose class is missing or fails to init is left out.
     */
    public void init(Activity activity) {
        // Cleared first, so a second init rebuilds the set from the current config instead of
        // adding to it.
        mPlugs.clear();
        Map<String, String> plugs = SdkConfigManager.getInstance().getPlugs();
        for (Map.Entry<String, String> entry : plugs.entrySet()) {
            try {
                // The class must extend ToolPlug and have a public no-arg constructor. A missing
                // class, a failed cast or an exception from the constructor lands in the catch.
                ToolPlug plug = (ToolPlug) Class.forName(entry.getValue()).newInstance();
                plug.init(activity);
                // Stored only after plug.init returns, so a plug whose init throws is never handed
                // out or sent lifecycle calls.
                mPlugs.put(entry.getKey(), plug);
                Log.d(TAG, "plug init: " + entry.getKey());
            } catch (Exception e) {
                Log.e(TAG, "plug init fail: " + entry.getKey() + " " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * True only for plugs whose creation and init succeeded in the last init.
     */
    public boolean isPlugSupport(String plugName) {
        return mPlugs.containsKey(plugName);
    }

    /**
     * @return the plug, or null when it is not integrated
     */
    public ToolPlug getToolPlug(String plugName, Activity activity) {
        // Null for names that were never configured or whose init failed.
        return mPlugs.get(plugName);
    }

    public void onStart() {
        for (ToolPlug plug : mPlugs.values()) {
            // Plugs without the interface are skipped. The same filter appears in every forwarding
            // method below.
            if (plug instanceof IActivityActionListener) {
                ((IActivityActionListener) plug).onStart();
            }
        }
    }

    public void onResume() {
        for (ToolPlug plug : mPlugs.values()) {
            if (plug instanceof IActivityActionListener) {
                ((IActivityActionListener) plug).onResume();
            }
        }
    }

    public void onPause() {
        for (ToolPlug plug : mPlugs.values()) {
            if (plug instanceof IActivityActionListener) {
                ((IActivityActionListener) plug).onPause();
            }
        }
    }

    public void onStop() {
        for (ToolPlug plug : mPlugs.values()) {
            if (plug instanceof IActivityActionListener) {
                ((IActivityActionListener) plug).onStop();
            }
        }
    }

    public void onDestroy() {
        for (ToolPlug plug : mPlugs.values()) {
            if (plug instanceof IActivityActionListener) {
                ((IActivityActionListener) plug).onDestroy();
            }
        }
    }

    public void onNewIntent(Intent intent) {
        for (ToolPlug plug : mPlugs.values()) {
            if (plug instanceof IActivityActionListener) {
                ((IActivityActionListener) plug).onNewIntent(intent);
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ToolPlug plug : mPlugs.values()) {
            if (plug instanceof IActivityActionListener) {
                ((IActivityActionListener) plug).onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
