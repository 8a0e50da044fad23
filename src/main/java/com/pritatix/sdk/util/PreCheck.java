/*
 * Blank checks over varargs strings. A null array counts as blank, while a call with no arguments
 * counts as not blank because the loop finds nothing.
 */
package com.pritatix.sdk.util;

/**
 * 参数检查
 */
public class PreCheck {

    /**
     * 任一为 null、空白或文本 "null" 时返回 true (String.valueOf(null) 即 "null")
     */
    public static boolean isAnyBlankOrNull(String... values) {
        if (values == null) {
            return true;
        }
        for (String value : values) {
            // isBlank runs first, so trim is never called on null; trimming means " null " also
            // counts.
            if (isBlank(value) || "null".equals(value.trim())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNoneBlankOrNull(String... values) {
        return !isAnyBlankOrNull(values);
    }

    /**
     * 任一为 null 或空白时返回 true ("null" 不算空)
     */
    public static boolean isAnyBlank(String... values) {
        if (values == null) {
            return true;
        }
        for (String value : values) {
            if (isBlank(value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }
}
