/*
 * Stand-in for the phone that hosts the demo app: starts MainActivity under Robolectric with the
 * permissions granted as a user would, a back camera and the stand-in recognition server, prints what
 * the main screen holds and writes a screenshot of it, then taps camera as a user would. The device's
 * part that Robolectric leaves out (the preview surface's surfaceCreated) is done here and no more.
 * Run by the README's start command; it is not one of the tests.
 */
package com.welsaro.stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welsaro.ocrdrivinglicense.CameraCaptureActivity;
import com.welsaro.ocrdrivinglicensedemo.R;
import com.welsaro.ocrdrivinglicensedemo.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DemoHost {

    @Test
    public void start() throws Exception {
        RecognitionServer server = RecognitionServer.start(0);
        System.setProperty("ocr.server", "http://127.0.0.1:" + server.port());
        prepare();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("screen: " + main.getTitle());
        View decor = main.getWindow().getDecorView();
        print(decor);
        Bitmap screenshot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screenshot));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/main-screen.png");

        System.out.println("tap: camera");
        main.findViewById(R.id.camera).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        CameraCaptureActivity capture = Robolectric.buildActivity(CameraCaptureActivity.class, started).setup().get();
        surfaceCreated(capture.getSurfaceView());
        runUntil(capture::isFinishing);
        shadowOf(main).receiveResult(started, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        server.stop();
    }

    /** The user grants the capture's permissions; the phone has an id and a back camera. */
    public static void prepare() {
        // ANDROID_ID is a fixed value here; a real phone reports its own per-device value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "5f3c9a27d1e04b68");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Only one camera, facing back at id 0, is registered; a real phone lists whatever cameras
        // it has.
        ShadowCamera.addCameraInfo(0, info);
    }

    /** The preview surface exists: what the phone's window does and Robolectric leaves out. */
    public static void surfaceCreated(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
    }

    /** Runs the main thread's messages until done, ten seconds at most; whether it is done. */
    public static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // The main thread's messages run only in these idle() calls, every 10 ms, whereas a
            // phone's main thread runs them as they arrive.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() > 0 && view.getContentDescription() != null) {
            System.out.println("  " + view.getClass().getSimpleName() + " "
                    + view.getResources().getResourceEntryName(view.getId()) + ": " + view.getContentDescription());
        } else if (view instanceof TextView) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
