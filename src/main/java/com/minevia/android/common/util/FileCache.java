/*
 * Stores string cache entries as UTF-8 files, one per key, under a single directory below the SD
 * card root, using Apache Commons IO to read and write them. Each getInstanc call makes a new
 * instance whose directory path is fixed when it is built.
 */
package com.minevia.android.common.util;

import com.anchorer.lib.util.Logger;

import java.io.File;
import java.io.IOException;

/**
 * SD卡上的文本缓存：每个 key 一个文件，放在 getInstanc 给出的目录下
 */
public class FileCache {

    private final String mDirPath;

    private FileCache(String dir) {
        // The full path is worked out once here; the directory is not created at this point.
        mDirPath = getFullPath(dir);
    }

    /**
     * @param dir SD卡根目录下的相对目录，如 "/dayi.im/caches/"
     */
    public static FileCache getInstanc(String dir) {
        return new FileCache(dir);
    }

    /**
     * SD卡根目录 + 相对路径
     */
    public static String getFullPath(String path) {
        // This is plain string joining, so the relative path needs its own leading separator, as
        // in the example.
        return FileUtils.getSDCARDRootPath() + path;
    }

    /**
     * @return 文件内容；文件不存在或读取失败时为 null
     */
    public String readStrFromFile(String key) {
        File file = new File(mDirPath, key);
        if (!file.exists()) {
            return null;
        }
        try {
            // The whole file is read into memory in one piece.
            return org.apache.commons.io.FileUtils.readFileToString(file, "UTF-8");
        } catch (IOException e) {
            Logger.e("DYJ", "FileCache Read Exception", e);
            return null;
        }
    }

    /**
     * 写入（覆盖）key 对应的文件，目录不存在时自动创建
     */
    public void writeStrToFile(String content, String key) {
        try {
            org.apache.commons.io.FileUtils.writeStringToFile(new File(mDirPath, key), content, "UTF-8");
        } catch (IOException e) {
            Logger.e("DYJ", "FileCache Write Exception", e);
        }
    }

    public void deleteFile(String key) {
        // The result of delete is not checked, so a missing file or a failed delete goes
        // unnoticed.
        new File(mDirPath, key).delete();
    }
}
