/*
 * Reports the external storage root path, measures a directory tree by summing file lengths
 * recursively, and turns a byte count into a two-decimal text in B, KB, MB or GB with 1024 as the
 * step.
 */
package com.minevia.android.common.util;

import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 文件工具类
 */
public class FileUtils {

    /**
     * SD卡根目录（不带结尾的 /）
     */
    public static String getSDCARDRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * 目录下所有文件的总字节数；目录不存在时为 0
     */
    public static long getDirSize(File dir) {
        long size = 0;
        // listFiles gives null for a missing path, a plain file or an unreadable directory, so
        // each of these counts as 0; passing a plain file returns 0, not its length.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.isDirectory() ? getDirSize(file) : file.length();
            }
        }
        return size;
    }

    /**
     * 格式化文件大小，如 "0.00B"、"1.20MB"
     */
    public static String formatFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        // Each branch divides by the next power of 1024, so 1536 gives "1.50KB"; sizes of 1024 GB
        // or more still end in GB.
        if (size < 1024) {
            return df.format((double) size) + "B";
        } else if (size < 1024 * 1024) {
            return df.format((double) size / 1024) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format((double) size / (1024 * 1024)) + "MB";
        }
        return df.format((double) size / (1024 * 1024 * 1024)) + "GB";
    }
}
