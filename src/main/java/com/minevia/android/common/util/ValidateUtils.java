/*
 * Checks strings against whole-string regular expressions; null input always fails.
 */
package com.minevia.android.common.util;

import java.util.regex.Pattern;

/**
 * 格式校验工具类
 */
public class ValidateUtils {

    /**
     * @return str 非空且整体匹配 regex
     */
    public static boolean validate(String str, String regex) {
        // Pattern.matches compiles regex on every call.
        return str != null && Pattern.matches(regex, str);
    }

    /**
     * 手机号：1 开头的 11 位数字
     */
    public static boolean validateNumber(String number) {
        return validate(number, "^1\\d{10}$");
    }
}
