/*
 * Stand-in for the QQ open SDK's (Tencent Open Platform, com.tencent.tauth) answer listener: the SDK
 * is not served by any registry and no QQ app is on these machines. See Tencent.java.
 */
package com.tencent.tauth;

public interface IUiListener {
    /** response: a JSONObject (login: openid, access_token, expires_in; share: ret 0) */
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
