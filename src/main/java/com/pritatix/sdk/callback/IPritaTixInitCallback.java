/*
 * Single-method callback that reports whether SDK initialization succeeded.
 */
package com.pritatix.sdk.callback;

/**
 * SDK 初始化完成回调
 */
public interface IPritaTixInitCallback {
    void initComplete(boolean success);
}
