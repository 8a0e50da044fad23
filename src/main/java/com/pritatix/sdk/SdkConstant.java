package com.pritatix.sdk;

/**
 * SDK 常量
 */
public class SdkConstant {
    /** 广告上报签名盐值: sign = MD5(game + userId + account + channel + G_2) */
    public static final String G_2 = "pritatix_ad_report_salt";
}
