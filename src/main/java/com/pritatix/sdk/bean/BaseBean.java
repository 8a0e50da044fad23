/*
 * Holds one server answer as text: a status code, a message, the data payload and the raw
 * response. Callers treat status "0" as success and read the data as a JSON string.
 */
package com.pritatix.sdk.bean;

/**
 * 接口返回: {status, message, data}; data 为解密后的 JSON 文本, originalResponse 为原始返回
 */
public class BaseBean {
    /**
     * Kept as a String. handleLoginResponse parses it with Integer.parseInt, so a non-numeric
     * status there throws and ends in the generic login-failure toast.
     */
    private String status;
    private String message;
    private String data;
    private String originalResponse;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getOriginalResponse() {
        return originalResponse;
    }

    public void setOriginalResponse(String originalResponse) {
        this.originalResponse = originalResponse;
    }
}
