/*
 * Runs the scanning loop for a capture screen. onResume checks permissions, builds a CameraManager
 * and opens the camera once the preview surface exists, and a DecodeThread with its own Looper
 * receives each preview frame. Messages on the main-thread handler keep the loop going: 1002 asks
 * for another single frame, and 1003 passes the two byte arrays to the subclass's dealDecode.
 * onPause takes the loop down in order: decode thread, queued results, preview, then the camera.
 */
package com.welsaro.ocrdrivinglicense;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.welsaro.ocrdrivinglicense.camera.CameraManager;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * 相机工作基类: 打开相机, 运行解码线程, 在主线程处理解码结果
 */
public abstract class BaseCaptureActivity extends Activity implements SurfaceHolder.Callback {

    private static final String TAG = BaseCaptureActivity.class.getSimpleName(); // 类名

    /** 所需权限, 依次对应错误代码6至9 */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    protected CameraManager cameraManager; // 相机管理
    private boolean hasSurface = false; // 预览表面是否已建立
    private DecodeThread decodeThread; // 解码线程
    /**
     * A 1002 requests one more frame. After a 1003 this handler requests no new frame, so scanning
     * stops once dealDecode has the images.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) { // 主线程Handler
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1002: // 解码失败, 请求下一帧
                    requestFrame();
                    break;
                case 1003: // 解码成功
                    Bundle bundle = message.getData();
                    dealDecode(bundle.getByteArray("driving_license_bitmap"), bundle.getByteArray("portrait_bitmap"));
                    break;
            }
        }
    };

    /**
     * 解码线程, 在自己的Looper上运行DecodeHandler
     */
    private final class DecodeThread extends Thread {
        /**
         * The latch makes getHandler wait until run has built decodeHandler on this thread's
         * Looper, so a caller right after start() does not see null unless its wait is
         * interrupted.
         */
        private final CountDownLatch ready = new CountDownLatch(1);
        private Handler decodeHandler;

        @Override
        public void run() {
            Looper.prepare();
            decodeHandler = new DecodeHandler(BaseCaptureActivity.this);
            ready.countDown();
            Looper.loop();
        }

        Handler getHandler() {
            try {
                ready.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return decodeHandler;
        }
    }

    public abstract SurfaceView getSurfaceView();

    public abstract void dealDecode(byte[] drivingLicenseData, byte[] portraitData);

    public Handler getHandler() {
        return handler;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Index i maps to result UNAUTH_READ_PHONE_STATE + i, so a missing CAMERA permission
        // (index 1) gives the next code. The first missing permission decides the result, and the
        // camera is never opened.
        for (int i = 0; i < PERMISSIONS.length; i++) {
            if (checkCallingOrSelfPermission(PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                setResult(CameraCaptureActivity.UNAUTH_READ_PHONE_STATE + i);
                finish();
                return;
            }
        }
        cameraManager = new CameraManager(getApplication());
        SurfaceHolder holder = getSurfaceView().getHolder();
        // A surface that outlived the pause will not fire surfaceCreated again, so the camera is
        // opened here directly. Otherwise the callback opens it when the surface appears.
        if (hasSurface) {
            initCamera(holder);
        } else {
            holder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        if (decodeThread != null) {
            // The message is queued on the decode thread's own handler, after any frame already
            // waiting there. Clearing the field makes requestFrame do nothing from now on.
            Message.obtain(decodeThread.getHandler(), 1005).sendToTarget();
            decodeThread = null;
        }
        // Drops results queued before the pause, so a late 1003 cannot reach dealDecode and a late
        // 1002 cannot ask for a frame.
        handler.removeMessages(1002);
        handler.removeMessages(1003);
        if (cameraManager != null) {
            cameraManager.stopPreview();
            cameraManager.closeDriver();
        }
        // Without a surface, the callback added in onResume is still registered; removing it keeps
        // the next onResume from adding it a second time.
        if (!hasSurface) {
            getSurfaceView().getHolder().removeCallback(this);
        }
        super.onPause();
    }

    private void initCamera(SurfaceHolder holder) {
        if (cameraManager.isOpen()) {
            return;
        }
        try {
            cameraManager.openDriver(holder);
            cameraManager.startPreview();
            // The decode thread starts after preview is running, because requestPreviewFrame
            // ignores calls unless the manager is previewing.
            decodeThread = new DecodeThread();
            decodeThread.start();
            requestFrame();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "相机无法打开", e);
        }
    }

    private void requestFrame() {
        // Null after onPause, so a 1002 that is still pending requests nothing.
        if (decodeThread != null) {
            cameraManager.requestPreviewFrame(decodeThread.getHandler(), 1001);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }
}
