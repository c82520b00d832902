/*
 * Shrinks a photo file with ImageUtils.decodeFile and can write the result as a JPEG into the
 * app's cache directory. getSmallBitmapFile builds on getSmallBitmap, so both give null for an
 * empty path or a failed decode.
 */
package com.minevia.android.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.anchorer.lib.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片压缩：上传或显示前把大图缩小
 */
public class BitmapUtils {

    /**
     * 宽高都不小于此值时按 2 的倍数缩小
     */
    private static final int SMALL_MIN_SIZE = 480;

    /**
     * @return 缩小后的图片；路径为空或解码失败时为 null
     */
    public static Bitmap getSmallBitmap(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        return ImageUtils.decodeFile(new File(filePath), SMALL_MIN_SIZE);
    }

    /**
     * 把缩小后的图片以 JPEG 存到应用缓存目录
     *
     * @return 压缩后的文件；失败时为 null
     */
    public static File getSmallBitmapFile(Context context, String filePath) {
        Bitmap bitmap = getSmallBitmap(filePath);
        if (bitmap == null) {
            return null;
        }
        // The cache name is taken from the source file name, so shrinking the same file again
        // overwrites the earlier copy; photo.png becomes small_photo.png.jpg.
        File file = new File(context.getCacheDir(), "small_" + new File(filePath).getName() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // JPEG at quality 80 out of 100, whatever format the source had.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } finally {
                // Closing happens in finally, so the stream is released even when compress throws.
                out.close();
            }
        } catch (IOException e) {
            Logger.e("DYJ", "BitmapUtils -- getSmallBitmapFile Exception", e);
            return null;
        }
        return file;
    }
}
