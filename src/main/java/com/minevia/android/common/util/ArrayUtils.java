package com.minevia.android.common.util;

/**
 * 数组工具类
 */
public class ArrayUtils {

    /**
     * @return 第一项；数组为 null 或为空时为 null
     */
    public static String getFirstItem(String[] array) {
        return (array == null || array.length == 0) ? null : array[0];
    }
}
