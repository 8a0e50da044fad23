package com.pritatix.sdk.callback;

/**
 * 结果回调 (a one-method callback; not java.util.concurrent.Callable)
 */
public interface Callable<T> {
    void call(T param);
}
