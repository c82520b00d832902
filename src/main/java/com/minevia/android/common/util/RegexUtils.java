/*
 * Passes regex checks through to ValidateUtils unchanged.
 */
package com.minevia.android.common.util;

/**
 * 正则校验工具类
 */
public class RegexUtils {

    public static boolean validate(String str, String regex) {
        return ValidateUtils.validate(str, regex);
    }
}
