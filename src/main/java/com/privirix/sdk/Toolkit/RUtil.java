package com.privirix.sdk.Toolkit;

import android.content.Context;

/**
 * Resource ids by name. Note the order (name, type), the reverse of ResUtil.getResId.
 */
public class RUtil {

    public static int getResIdentifier(Context ctx, String name, String type) {
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }

    public static int getDrawable(Context ctx, String name) {
        return getResIdentifier(ctx, name, "drawable");
    }
}
