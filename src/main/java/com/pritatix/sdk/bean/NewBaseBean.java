/*
 * Same answer shape as BaseBean, but with an int status and a data payload of type T; it has
 * getters only.
 */
package com.pritatix.sdk.bean;

/**
 * 接口返回 (数字状态码): {status, message, data}
 */
public class NewBaseBean<T> {
    private int status;
    private String message;
    private T data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
