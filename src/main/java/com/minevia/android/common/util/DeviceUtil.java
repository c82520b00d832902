/*
 * Gives device details: the package info through AppUtils, and the total RAM read from the first
 * line of /proc/meminfo.
 */
package com.minevia.android.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.anchorer.lib.util.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * 设备信息工具类
 */
public class DeviceUtil {

    public static PackageInfo getPackageInfo(Context context) {
        return AppUtils.getPackageInfo(context);
    }

    /**
     * 总内存，取自 /proc/meminfo 的 MemTotal，如 "1.85GB"；读取失败时为 ""
     */
    public static String getTotalMemory() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
            try {
                // 第一行形如 "MemTotal:        1940000 kB"
                String[] parts = reader.readLine().split("\\s+");
                // MemTotal is given in kB, so the second token is multiplied by 1024 first;
                // 1940000 kB becomes 1986560000 bytes before formatting.
                return FileUtils.formatFileSize(Long.parseLong(parts[1]) * 1024);
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Logger.e("DYJ", "DeviceUtil -- getTotalMemory Exception", e);
            return "";
        }
    }
}
