/*
 * Carries the logged-in user's account, session and settings. PritatixUserManager builds it from
 * the login data JSON, fills in loginMode and loginReportAction when the server leaves them blank,
 * and passes username, sid, token and loginMode to the game. The device management screens read
 * bind, phone and the nested client config.
 */
package com.pritatix.sdk.bean;

/**
 * 登录用户信息 (登录接口 data 解密后的 JSON)
 */
public class UserBean {
    private String username;
    private String userpwd;
    /**
     * sid and token go to the game unchanged in the data object of the login callback.
     */
    private String sid;
    private String token;
    private String loginAccess;
    /**
     * When the server sends it blank, handleLoginResponse sets it to the mode of the screen that
     * logged in.
     */
    private String loginMode;
    private String loginReportAction;
    private String status;
    private int isSetPwd;
    /**
     * Only "1" counts as a bound phone. Any other value, null included, makes device management
     * open phone binding before it sends a code.
     */
    private String bind;
    /**
     * Device management passes it through StringUtil.getAccountName before showing it in the code
     * dialog.
     */
    private String phone;
    private String userDestroyStatus;
    private ClientConfig clientConfig;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserpwd() {
        return userpwd;
    }

    public void setUserpwd(String userpwd) {
        this.userpwd = userpwd;
    }

    public String getSid() {
        return sid;
    }

    public String getToken() {
        return token;
    }

    public String getLoginAccess() {
        return loginAccess;
    }

    public String getLoginMode() {
        return loginMode;
    }

    public void setLoginMode(String loginMode) {
        this.loginMode = loginMode;
    }

    public String getLoginReportAction() {
        return loginReportAction;
    }

    public void setLoginReportAction(String loginReportAction) {
        this.loginReportAction = loginReportAction;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getIsSetPwd() {
        return isSetPwd;
    }

    public void setIsSetPwd(int isSetPwd) {
        this.isSetPwd = isSetPwd;
    }

    public String getBind() {
        return bind;
    }

    public void setBind(String bind) {
        this.bind = bind;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getUserDestroyStatus() {
        return userDestroyStatus;
    }

    public ClientConfig getClientConfig() {
        return clientConfig;
    }

    /**
     * 客户端配置: deviceMange "1" 显示登录设备管理
     */
    public static class ClientConfig {
        private String deviceMange;

        public String getDeviceMange() {
            return deviceMange;
        }
    }
}
