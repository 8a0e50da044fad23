package com.pritatix.sdk.channel.pritatix.bean;

/**
 * 短信验证码发送结果: sendPhone 接收验证码的手机号 (上行短信时为需发送短信的目标号码),
 * content 上行短信需发送的内容, code 验证码
 */
public class MtCodeBean {
    private String sendPhone;
    private String content;
    private String code;

    public String getSendPhone() {
        return sendPhone;
    }

    public String getContent() {
        return content;
    }

    public String getCode() {
        return code;
    }
}
