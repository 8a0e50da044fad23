/*
 * Holds the fixed strings for the channel SDK: two request paths for binding an ID card, real-name
 * values, page names, and account action names compared or sent as plain text.
 */
package com.pritatix.sdk.channel;

public class ChannelConstant {

	public static final String JYS_URL_CHANNEL_BIND_IDCARD = "/sdk/channel/bind_identity/v2";
	
	/**
	 * Same operation as the path above, under a different prefix and version style.
	 */
	public static final String LT_URL_CHANNEL_BIND_IDCARD = "/aes/channel/bind_idcard_v2";
	
	
	public static final String REAL_NAME_ADULT = "adult";
	
	public static final String REAL_NAME_AGE = "age";
	
	/**
	 * Page identifiers.
	 */
	public static final String PAGE_REGISTER = "register";
	
	public static final String PAGE_FINDPWD = "findPwd";
	
	/**
	 * 绑定账号
	 */
	public static final String ACTION_BIND = "bind";
	/**
	 * 创建账号
	 */
	public static final String ACTION_CREATE = "create";
	/**
	 * 切换账号
	 */
	public static final String ACTION_SWITCH = "switch";
	/**
	 * 检查账号绑定
	 */
	public static final String ACTION_CHECKBIND = "checkBind";
	
	//用户激活
	public static final String ACTION_ACTIVATEGAME = "activateGame";
	
	//升级账号
	public final static String ACTION_UPGRADE = "upgradeAccount";
	
}
