// Stand-in for the Cocos2d-x Lua engine's Java bridge (org.cocos2dx.lib.Cocos2dxLuaJavaBridge), which
// is not served by any registry. Calling a Lua global function here means logging it under the tag
// "Lua" as name(value) (and printing the same line), so a run or a test reads what Lua heard.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {

    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        String line = luaFunctionName + "(" + value + ")";
        Log.i("Lua", line);
        System.out.println("Lua: " + line);
        return 0;
    }
}
