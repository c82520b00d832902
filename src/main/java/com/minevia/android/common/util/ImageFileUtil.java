/*
 * Creates a uniquely named, empty image file in dir, named from prefix, a second-precision local
 * timestamp, and random digits.
 */
package com.minevia.android.common.util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 图片文件工具类
 */
public class ImageFileUtil {

    /**
     * 在 dir 下新建一个以时间命名的空图片文件，如 DAYI_IMG_20150101_120000_123.png
     */
    public static File createImageFile(String prefix, String suffix, File dir) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile appends random digits, so two calls in the same second still give
        // different files.
        return File.createTempFile(prefix + timeStamp + "_", suffix, dir);
    }
}
