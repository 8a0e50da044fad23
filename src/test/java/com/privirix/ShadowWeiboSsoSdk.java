package com.privirix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Weibo's WeiboSsoSdk loads an Android-only native library in its static initializer and talks to
 * Weibo's servers. Under Robolectric: skip the native load and every network path.
 */
@Implements(className = "com.weibo.ssosdk.WeiboSsoSdk", isInAndroidSdk = false)
public class ShadowWeiboSsoSdk {
    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    public void visitorLogin(com.weibo.ssosdk.VisitorLoginListener listener) {
        // Answer at once, offline, as if the visitor login had come back with an empty aid.
        listener.handler(new com.weibo.ssosdk.WeiboSsoSdk.VisitorLoginInfo());
    }

    @Implementation
    public String getAid() {
        return "";
    }

    @Implementation
    public void getAid(com.weibo.ssosdk.AidListener listener) {}

    @Implementation
    protected String do_post(String body) {
        return null;
    }
}
