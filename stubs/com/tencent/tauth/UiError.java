/*
 * Stand-in for the QQ open SDK's (com.tencent.tauth) error object, handed to IUiListener.onError.
 * See Tencent.java.
 */
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;

    public UiError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
