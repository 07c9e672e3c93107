/*
 * Two file helpers. writeFile saves bytes to a path and creates any missing parent folders.
 * compressImageFromFile reads an image back, halving its resolution until the longer side is at
 * most 800 pixels.
 */
package com.welsaro.ocrdrivinglicensedemo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片文件读写
 */
public class ImageUtils {

    private static final int MAX_SIDE = 800; // 读入图片的最大边长

    /**
     * 写文件, 缺少的目录一并建立
     */
    public static void writeFile(String path, byte[] data) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 按采样率读入图片, 文件不存在时为null
     */
    public static Bitmap compressImageFromFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels. A missing
        // or undecodable file leaves them at zero or below, which returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits: a 3000x2000 image gives 3000, then
        // 1500, then 750, stopping at inSampleSize 4 for a 750x500 decode.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
