/*
 * Turns camera preview frames into licence images on the looper this handler is bound to. A 1001
 * message carries an NV21 frame with width and height in arg1 and arg2. The frame is converted to
 * ARGB, passed to the native findContour with the scan rectangle's size, and on success
 * JPEG-encoded into a Bundle sent to the activity's handler as 1003, with a portrait added when
 * the side is 0. A failure sends 1002. A 1005 message stops the handler and quits its looper.
 */
package com.welsaro.ocrdrivinglicense;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 驾驶证解码工作类
 */
final class DecodeHandler extends Handler {

    private static final String TAG = DecodeHandler.class.getSimpleName(); // 类名

    private final BaseCaptureActivity activity; // 相机工作活动类

    /**
     * Cleared by 1005; after that any queued frames are dropped unprocessed.
     */
    private boolean running = true; // 是否运行中

    /**
     * Reused across frames and reallocated only when the frame size changes, avoiding one
     * allocation per frame.
     */
    private int[] pix = null; // 像素数组

    DecodeHandler(BaseCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }
        switch (message.what) {
            // arg1 and arg2 hold the frame width and height.
            case 1001: // 预览帧
                decode((byte[]) message.obj, message.arg1, message.arg2);
                break;
            case 1005: // 退出
                running = false;
                Looper.myLooper().quit();
                break;
        }
    }

    /**
     * 驾驶证解码
     *
     * @param data   二进制数据
     * @param width  预览帧宽度
     * @param height 预览帧高度
     */
    private void decode(byte[] data, int width, int height) {
        int[] bgra;
        Handler handler = activity.getHandler(); // 获取主线程Handler
        // When no scan rectangle is available the frame is dropped with no message sent.
        Rect roi = activity.getCameraManager().getFramingRectInPreview(); // 根据屏幕获取相对预览图向的扫描框
        if (roi != null) {
            int length = width * height;
            if (pix == null || pix.length != length) {
                pix = new int[length];
            }
            // 将NV21(YUV420sp)转为ARGB像素数组
            decodeYUV420SP(pix, data, width, height);
            long startTime = System.currentTimeMillis();
            // The native getters below report on this call, so they must be read after it and
            // before the next frame.
            bgra = DrivingLicensePreprocess.findContour(pix, width, height, roi.width(), roi.height());
            long endTime = System.currentTimeMillis();
            if (DrivingLicensePreprocess.getLastError() == 0) {
                Log.d("驾驶证图像原始尺寸", String.format("宽度:%d, 高度:%d", width, height));
                Log.d(TAG, "耗时" + (endTime - startTime) + "ms");
                int w = DrivingLicensePreprocess.getWidth();
                int h = DrivingLicensePreprocess.getHeight();
                Log.d("驾驶证图像预处理后尺寸", String.format("宽度:%d, 高度:%d", w, h));
                // Stride equals the width, so the returned array is read as tightly packed w×h
                // rows.
                Bitmap bitmap = Bitmap.createBitmap(bgra, 0, w, w, h, Bitmap.Config.ARGB_8888);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                Bundle bundle = new Bundle();
                bundle.putByteArray("driving_license_bitmap", out.toByteArray());
                // Only side 0 has a portrait to extract; on other sides the bundle holds just the
                // licence image.
                if (DrivingLicensePreprocess.getSide() == 0) {
                    bgra = DrivingLicensePreprocess.getPortrait();
                    if (DrivingLicensePreprocess.getLastError() == 0) {
                        w = DrivingLicensePreprocess.getPortraitWidth();
                        h = DrivingLicensePreprocess.getPortraitHeight();
                        Log.d("驾驶证头像尺寸", String.format("宽度:%d, 高度:%d", w, h));
                        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        bitmap.setPixels(bgra, 0, w, 0, 0, w, h);
                        // Clears the stream so the portrait JPEG does not follow the licence
                        // bytes.
                        out.reset();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        bundle.putByteArray("portrait_bitmap", out.toByteArray());
                    } else {
                        // Both messages go out on this path: 1002 here, then the 1003 below
                        // carrying only the licence image.
                        if (handler != null) {
                            Message message = Message.obtain(handler,
                                    1002);
                            message.sendToTarget();
                        }
                    }
                }
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The Bundle carries the image bytes, leaving obj null.
                Message message = Message.obtain(handler,
                        1003, null);
                message.setData(bundle);
                message.sendToTarget();
            } else {
                if (handler != null) {
                    Message message = Message.obtain(handler,
                            1002);
                    message.sendToTarget();
                }
            }
        }
    }

    /**
     * 转换图片格式
     *
     * @param rgba    图片格式是RGBA(ARGB)
     * @param yuv420s 图片原格式是YUV420sp(NV21)
     * @param width   宽度
     * @param height  高度
     */
    static public void decodeYUV420SP(int[] rgba, byte[] yuv420s, int width,
                                      int height) {

        // rgba needs width*height entries and yuv420s at least 1.5 times that: a full Y plane
        // followed by interleaved V,U pairs at half resolution.
        final int frameSize = width * height;

        for (int j = 0, yp = 0; j < height; j++) {
            // Two luma rows share one chroma row, hence j >> 1; uvp points at that row's first V
            // byte.
            int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
            for (int i = 0; i < width; i++, yp++) {
                int y = (0xff & yuv420s[yp]) - 16;
                if (y < 0)
                    y = 0;
                // Each V,U pair covers two adjacent pixels, so it is read only on even columns, V
                // first as NV21 orders it.
                if ((i & 1) == 0) {
                    v = (0xff & yuv420s[uvp++]) - 128;
                    u = (0xff & yuv420s[uvp++]) - 128;
                }

                // Fixed-point with 10 fractional bits, so valid channels end up below 2^18 before
                // scaling to 8 bits.
                int y1192 = 1192 * y;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);

                r = (r < 0) ? 0 : ((r > 262143) ? 262143 : r);
                g = (g < 0) ? 0 : ((g > 262143) ? 262143 : g);
                b = (b < 0) ? 0 : ((b > 262143) ? 262143 : b);

                // Shifts take bits 10-17 of each channel into its byte; for Y=235, U=V=128, y is
                // 219, y1192 is 261048, every channel becomes 254 and the pixel is 0xFFFEFEFE.
                rgba[yp] = 0xff000000 | ((r << 6) & 0xff0000)
                        | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
    }

}
