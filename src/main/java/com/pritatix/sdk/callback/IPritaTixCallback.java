package com.pritatix.sdk.callback;

/**
 * SDK 结果回调: 登录、注销、支付、退出, 参数均为 JSON 文本
 */
public interface IPritaTixCallback {
    void loginCallBack(String jsonParams);

    void loginOutCallBack(String jsonParams);

    void payCallBack(String jsonParams);

    void quitCallBack(String jsonParams);
}
