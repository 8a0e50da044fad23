/*
 * Holds the log tag shared across the SDK.
 */
package com.pritatix.sdk.util;

/**
 * 公共常量
 */
public class ConstantUtil {
    public static final String TAG = "PritatixSDK";
}
