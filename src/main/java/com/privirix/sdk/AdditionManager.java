/*
 * Wraps an event name and its result code in a JSON string of the form {"event":..., "code":...}
 * and hands it to the Lua global onAdditionEvent through ToolUtil. If building the JSON fails, the
 * stack trace is printed and Lua is not called.
 */
package com.privirix.sdk;

import android.util.Log;

import com.privirix.sdk.Toolkit.ToolUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes framework events (e.g. "purchase") and their QCErrorCode ordinal on to Lua.
 */
public class AdditionManager {
    private static final String TAG = "AdditionManager";

    public static void handleEvent(String event, int code) {
        Log.d(TAG, "handleEvent: event = " + event + ", code = " + code);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event", event);
            jsonObject.put("code", code);
            ToolUtil.callLuaCallBack("onAdditionEvent", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
