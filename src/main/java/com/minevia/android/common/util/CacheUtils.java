/*
 * Recursively deletes the files older than a cutoff time and returns how many were removed.
 */
package com.minevia.android.common.util;

import java.io.File;

/**
 * 缓存清理工具类
 */
public class CacheUtils {

    /**
     * 删除目录（含子目录）中修改时间早于 curTime 的文件
     *
     * @return 删除的文件个数
     */
    public static long clearCacheFolder(File dir, long curTime) {
        long deletedFiles = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File child : files) {
                if (child.isDirectory()) {
                    // A directory is emptied before it is tested itself, since File.delete fails
                    // on a non-empty directory; a deleted directory also adds one to the count.
                    deletedFiles += clearCacheFolder(child, curTime);
                }
                if (child.lastModified() < curTime && child.delete()) {
                    deletedFiles++;
                }
            }
        }
        return deletedFiles;
    }
}
