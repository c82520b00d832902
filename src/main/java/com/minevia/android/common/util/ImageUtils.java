/*
 * Builds Universal Image Loader display options and decodes or copies image data. The option
 * builders share one setup: a resource shown while loading, on an empty URI and on failure, exact
 * stretched scaling, and EXIF orientation. They differ only in caching and the displayer.
 * decodeFile samples a file down by powers of two so neither side drops below a requested size,
 * and copyStream pipes bytes between caller-owned streams.
 */
package com.minevia.android.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.anchorer.lib.util.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.minevia.android.common.component.widget.image.CircleBitmapDisplayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {

    public static DisplayImageOptions getDisplayImageOptions(int res, boolean memCache, boolean diskCache, int roundPixel) {

        // A positive radius adds rounded corners of that many pixels; zero or a negative value
        // gives plain display.
        if (roundPixel > 0) {
            return new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(res)
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                    .showImageOnFail(res).showImageOnLoading(res)
                    .cacheInMemory(memCache).cacheOnDisc(diskCache)
                    .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(roundPixel))
                    .considerExifParams(true)
                    .build();
        } else {
            return new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(res)
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                    .showImageOnFail(res).showImageOnLoading(res)
                    .cacheInMemory(memCache).cacheOnDisc(diskCache)
                    .considerExifParams(true)
                    .build();
        }
    }

    /**
     * Crops to a circle with memory and disk caching, and sets no placeholder resource for
     * loading, an empty URI or failure.
     */
    public static DisplayImageOptions getCircleDisplayImageOptions() {
        return new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer())
                .considerExifParams(true)
                .build();
    }

    /**
     * Both shorter overloads turn on memory and disk caching; the one-argument form also passes
     * radius 0, so there is no rounding.
     */
    public static DisplayImageOptions getDisplayImageOptions(int res, int roundPixel) {
        return getDisplayImageOptions(res, true, true, roundPixel);
    }

    public static DisplayImageOptions getDisplayImageOptions(int res) {
        return getDisplayImageOptions(res, true, true, 0);
    }

    /**
     * Fades a view in from fromAlpha to fully opaque over duration milliseconds, slowing near the
     * end; a null view is ignored.
     */
    private static void animateFadeIn(ImageView imageView, float fromAlpha, long duration) {
        if (imageView != null) {
            AlphaAnimation animation = new AlphaAnimation(fromAlpha, 1.0f);
            animation.setDuration(duration);
            animation.setInterpolator(new DecelerateInterpolator());
            imageView.startAnimation(animation);
        }
    }

    public static Bitmap decodeFile(File f, int minSize) {
        Bitmap bitmap = null;
        FileInputStream stream = null;
        // decode image size
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the image dimensions into o, without allocating pixels.
            o.inJustDecodeBounds = true;
            stream = new FileInputStream(f);
            BitmapFactory.decodeStream(stream, null, o);
            stream.close();

            int width = o.outWidth, height = o.outHeight;
            int scale = 1;
            // Halves both sides while each half stays at least minSize. For example, 1000x800 with
            // minSize 200 gives 500x400, then 250x200, then stops because 125 < 200, so scale is
            // 4. The loop stops only when a halved side falls below minSize, so minSize must be
            // positive.
            while (true) {
                if (width / 2 < minSize || height / 2 < minSize) {
                    break;
                }
                width /= 2;
                height /= 2;
                scale *= 2;
            }

            // decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // The scale is always a power of two, and the decoder divides each side by it.
            o2.inSampleSize = scale;
            stream = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(stream, null, o2);
            stream.close();
        } catch (FileNotFoundException e) {
            Logger.e("DYJ", "ImageUtils -- decodeFile FileNotFoundException", e);
        } catch (IOException e) {
            Logger.e("DYJ", "ImageUtils -- decodeFile IOException", e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Logger.e("DYJ", "ImageUtils -- decodeFile IOException", e);
                }
            }
        }
        // Returns null when the file can't be opened or read; the finally block closes whichever
        // stream is still referenced.
        return bitmap;
    }

    /**
     * Copies in 1024-byte chunks until the end of the stream. Neither stream is closed, and any
     * exception is logged and swallowed, so a caller can't tell a partial copy from a complete
     * one.
     */
    public static void copyStream(InputStream is, OutputStream os) {
        try {
            final int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            for (; ; ) {
                int count = is.read(buffer, 0, bufferSize);
                if (count == (-1)) {
                    break;
                }
                os.write(buffer, 0, count);
            }
        } catch (Exception ex) {
            Logger.e("DYJ", "ImageUtils -- copyStream Exception", ex);
        }
    }
}
