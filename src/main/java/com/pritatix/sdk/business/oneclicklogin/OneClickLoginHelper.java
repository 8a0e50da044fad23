package com.pritatix.sdk.business.oneclicklogin;

/**
 * One-click (carrier) login. No one-click login service is integrated here, so the login screens
 * never offer it.
 */
public class OneClickLoginHelper {
    public static boolean isSupportOneClickLogin = false;
}
