/*
 * Masks phone-number accounts for display and returns other accounts as given.
 */
package com.pritatix.sdk.util;

/**
 * 文本显示
 */
public class StringUtil {

    /**
     * 账号显示: 手机号中间四位打码, 如 "(86)13800000000" -> "(86)138****0000",
     * "13800000000" -> "138****0000"; 其他账号原样
     */
    public static String getAccountName(String account) {
        if (account == null) {
            return "";
        }
        String areaCode = "";
        String number = account;
        // The bracketed prefix, including ")", is kept as is; "(86)" with nothing after it leaves
        // an empty number, which is returned unchanged.
        if (account.startsWith("(") && account.indexOf(")") > 0) {
            areaCode = account.substring(0, account.indexOf(")") + 1);
            number = account.substring(account.indexOf(")") + 1);
        }
        // Needs all digits and at least 8 of them. The first 3 and last 4 are kept, so "12345678"
        // becomes "123****5678", and "user01" is returned unchanged.
        if (number.length() >= 8 && number.matches("\\d+")) {
            return areaCode + number.substring(0, 3) + "****" + number.substring(number.length() - 4);
        }
        return account;
    }
}
