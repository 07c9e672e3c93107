/*
 * Wraps android.hardware.Camera. openDriver takes the first back-facing camera and binds it to the
 * preview surface, and startPreview and stopPreview toggle a previewing flag. requestPreviewFrame
 * delivers exactly one frame to a handler for each call. The manager also builds a framing
 * rectangle in screen pixels with the card's 88:60 shape and maps it into preview-frame pixels.
 * Calls must come in the order openDriver, startPreview, requestPreviewFrame; every public method
 * is synchronized on the manager.
 */
package com.welsaro.ocrdrivinglicense.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.welsaro.ocrdrivinglicense.camera.open.CameraFacing;

import java.io.IOException;

/**
 * 相机管理: 打开后置相机, 预览, 逐帧交给解码Handler, 计算扫描框
 */
public final class CameraManager {

    private final Context context;
    private Camera camera; // 后置相机
    private Camera.Size cameraResolution; // 预览帧尺寸
    private boolean previewing = false; // 是否预览中
    private Rect framingRect; // 屏幕上的扫描框
    private Rect framingRectInPreview; // 预览帧中的扫描框

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    /**
     * 打开后置相机并在预览表面上显示
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop also tests camera == null, so it stops at the first back-facing match.
        for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
            Camera.getCameraInfo(id, info);
            if (CameraFacing.values()[info.facing] == CameraFacing.BACK) {
                camera = Camera.open(id);
            }
        }
        if (camera == null) {
            throw new IOException("没有后置相机");
        }
        camera.setPreviewDisplay(holder);
        // The preview size is read once here. The frame callback and getFramingRectInPreview both
        // depend on it.
        cameraResolution = camera.getParameters().getPreviewSize();
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            // Clearing the one-shot callback before stopping drops any frame request that is still
            // pending.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * 下一预览帧以消息message交给handler: arg1宽度, arg2高度, obj为NV21数据
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int message) {
        if (camera != null && previewing) {
            // A one-shot callback fires for a single frame and is then removed, so every further
            // frame needs a new call.
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    handler.obtainMessage(message, cameraResolution.width, cameraResolution.height, data).sendToTarget();
                }
            });
        }
    }

    public synchronized void setTorch(boolean on) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    /**
     * 屏幕中央的扫描框, 驾驶证宽高比88:60
     */
    public synchronized Rect getFramingRect() {
        // Computed once and then cached for the life of this manager.
        if (framingRect == null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Width is 90% of the screen width, unless 90% of the height at 88:60 is narrower.
            // Example for a 1080x1920 screen: min(972, 1728*88/60 = 2534) = 972, height 972*60/88
            // = 662, left (1080-972)/2 = 54, top (1920-662)/2 = 629.
            int width = Math.min(metrics.widthPixels * 9 / 10, metrics.heightPixels * 9 / 10 * 88 / 60);
            int height = width * 60 / 88;
            int left = (metrics.widthPixels - width) / 2;
            int top = (metrics.heightPixels - height) / 2;
            framingRect = new Rect(left, top, left + width, top + height);
        }
        return framingRect;
    }

    /**
     * 扫描框换算到预览帧坐标
     */
    public synchronized Rect getFramingRectInPreview() {
        // Stays null until openDriver has set cameraResolution. Each edge is scaled on its own
        // axis: with a 640x480 preview and the 1080x1920 screen above, left 54 becomes 54*640/1080
        // = 32 and top 629 becomes 629*480/1920 = 157.
        if (framingRectInPreview == null && cameraResolution != null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            Rect rect = new Rect(getFramingRect());
            rect.left = rect.left * cameraResolution.width / metrics.widthPixels;
            rect.right = rect.right * cameraResolution.width / metrics.widthPixels;
            rect.top = rect.top * cameraResolution.height / metrics.heightPixels;
            rect.bottom = rect.bottom * cameraResolution.height / metrics.heightPixels;
            framingRectInPreview = rect;
        }
        return framingRectInPreview;
    }
}
