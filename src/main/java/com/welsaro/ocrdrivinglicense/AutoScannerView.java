/*
 * Draws the camera manager's framing rectangle as a green outline and animates the scan-line image
 * moving down inside it. Nothing is drawn until setCameraManager supplies a manager. Each onDraw
 * then moves the line on and asks for a redraw of just the frame's area 20 ms later, so the
 * animation keeps itself running.
 */
package com.welsaro.ocrdrivinglicense;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.welsaro.ocrdrivinglicense.camera.CameraManager;

/**
 * 扫描框视图: 画出相机管理给出的扫描框, 扫描线在框内上下移动
 */
public final class AutoScannerView extends View {

    private static final int SCAN_STEP = 5; // 每帧扫描线移动像素

    private final Paint paint = new Paint();
    private final Drawable scanline; // 扫描线图片
    private CameraManager cameraManager;
    private int scanOffset = 0; // 扫描线距框顶距离

    public AutoScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.GREEN);
        scanline = context.getResources().getDrawable(R.drawable.scanline);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cameraManager == null) {
            return;
        }
        Rect frame = cameraManager.getFramingRect();
        canvas.drawRect(frame, paint);
        // Taking the remainder by the frame height keeps the line inside the frame: with a
        // 200-pixel frame, offset 195 becomes (195 + 5) % 200 = 0 on the next draw, not 200.
        scanOffset = (scanOffset + SCAN_STEP) % frame.height();
        int top = frame.top + scanOffset;
        scanline.setBounds(frame.left, top, frame.right, top + scanline.getIntrinsicHeight());
        scanline.draw(canvas);
        postInvalidateDelayed(20, frame.left, frame.top, frame.right, frame.bottom);
    }
}
