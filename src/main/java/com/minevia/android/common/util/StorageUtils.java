/*
 * Passes the storage root path through to FileUtils unchanged.
 */
package com.minevia.android.common.util;

/**
 * 存储路径工具类
 */
public class StorageUtils {

    public static String getSDCARDRootPath() {
        return FileUtils.getSDCARDRootPath();
    }
}
