/*
 * Robolectric tests that drive CameraCaptureActivity end to end. They cover permission refusal,
 * startup with nothing listening, the torch and back buttons, and full scans of a synthetic NV21
 * card frame answered by a RecognitionServer on a local port. setUp reserves a free port and
 * points the ocr.server system property at it before any activity starts, so each test decides
 * whether anything listens there. Results are read as result codes and extras and, where a test
 * follows the whole path, fed back into MainActivity and then FrontActivity.
 */
package com.welsaro.ocrdrivinglicense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import com.welsaro.ocrdrivinglicense.camera.CameraManager;
import com.welsaro.ocrdrivinglicensedemo.R;
import com.welsaro.ocrdrivinglicensedemo.activity.FrontActivity;
import com.welsaro.ocrdrivinglicensedemo.activity.MainActivity;
import com.welsaro.stub.DemoHost;
import com.welsaro.stub.RecognitionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CameraCaptureActivityTest {

    /**
     * The result extras expected on success. Each field's value is "<field> value", so a failed
     * assertion names the field that went wrong.
     */
    private static final String[] FIELDS = {"name", "gender", "nationality", "birthday", "issue_date", "address",
            "license_number", "class", "valid_from", "valid_for", "valid_date", "issued_by"};

    private int port;
    private RecognitionServer server;

    @Before
    public void setUp() throws Exception {
        // Binding to port 0 picks a free port. The socket closes at once, leaving the port free
        // for RecognitionServer, or with nothing listening when no server is started.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Tests that never start a server leave this address with nothing listening on it.
        System.setProperty("ocr.server", "http://127.0.0.1:" + port);
        DemoHost.prepare();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * setup() runs create, start and resume, so the permission check in
     * BaseCaptureActivity.onResume has already run when this returns.
     */
    private static ActivityController<CameraCaptureActivity> capture(Intent intent) {
        return Robolectric.buildActivity(CameraCaptureActivity.class, intent).setup();
    }

    /**
     * Firing the surface callback makes BaseCaptureActivity open the camera and start preview. The
     * private camera field is then read by reflection to reach the shadow camera.
     */
    private static Camera openPreview(CameraCaptureActivity activity) throws Exception {
        DemoHost.surfaceCreated(activity.getSurfaceView());
        Field camera = CameraManager.class.getDeclaredField("camera");
        camera.setAccessible(true);
        return (Camera) camera.get(activity.getCameraManager());
    }

    /** Starts offline (the code's own path past the licence check), then scans a card. */
    private CameraCaptureActivity scan(Intent intent, boolean serverUp, Map<String, String> paid) throws Exception {
        // Waiting for the connection toast first means nothing listens during startup. The server,
        // if any, is started only after that.
        CameraCaptureActivity activity = capture(intent).get();
        assertTrue(DemoHost.runUntil(() -> "网络无法连接".equals(ShadowToast.getTextOfLatestToast())));
        if (serverUp) {
            server = RecognitionServer.start(port);
            server.setPaid(paid);
        }
        Camera camera = openPreview(activity);
        // The card is built in preview coordinates: the framing rectangle shrunk by a tenth of its
        // width and height on each side, so it lies wholly inside. The photo block sits in the
        // card's right third, from a quarter down to a sixth above the bottom.
        Rect rect = activity.getCameraManager().getFramingRectInPreview();
        Rect card = new Rect(rect);
        card.inset(rect.width() / 10, rect.height() / 10);
        Rect photo = new Rect(card.right - card.width() / 3, card.top + card.height() / 4, card.right - card.width() / 10,
                card.bottom - card.height() / 6);
        // Pushes one synthetic 640x480 frame through the one-shot callback that
        // requestPreviewFrame registered.
        shadowOf(camera).invokePreviewCallback(DrivingLicensePreprocessTest.nv21(640, 480, card, photo));
        // A scan ends when the activity finishes with a result, so the helper waits on
        // isFinishing.
        assertTrue(DemoHost.runUntil(activity::isFinishing));
        return activity;
    }

    @Test
    public void refusedLicenceEndsWithItsCode() throws Exception {
        // The server is up before the activity starts. The refusal must come back as
        // INVALID_BUNDLE_ID, which MainActivity shows as the toast "错误码: 1".
        server = RecognitionServer.start(port);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.camera).performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        CameraCaptureActivity activity = capture(started).get();
        assertTrue(DemoHost.runUntil(activity::isFinishing));
        assertEquals(CameraCaptureActivity.INVALID_BUNDLE_ID, shadowOf(activity).getResultCode());
        // Hands the capture's result back to MainActivity as a finished startActivityForResult.
        shadowOf(main).receiveResult(started, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertEquals("错误码: 1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noServerToastsAndGoesOn() throws Exception {
        // No server is started, so the activity only shows the toast and stays open.
        CameraCaptureActivity activity = capture(new Intent()).get();
        assertTrue(DemoHost.runUntil(() -> "网络无法连接".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void lightTogglesTorchAndBackCancels() throws Exception {
        CameraCaptureActivity activity = capture(new Intent()).get();
        Camera camera = openPreview(activity);
        // Preview must be running before the torch button and the scanner frame are checked.
        assertTrue(shadowOf(camera).isPreviewing());
        View scanner = activity.findViewById(R.id.autoscanner_view);
        // Draws the scanner view offscreen. The frame's left edge at mid-height lies on the
        // stroked outline, so that pixel must be green.
        Bitmap drawn = Bitmap.createBitmap(scanner.getWidth(), scanner.getHeight(), Bitmap.Config.ARGB_8888);
        scanner.draw(new Canvas(drawn));
        Rect frame = activity.getCameraManager().getFramingRect();
        assertEquals(Color.GREEN, drawn.getPixel(frame.left, frame.centerY()));
        // Each click toggles the torch and swaps the button background: torch on shows light_off,
        // torch off shows light_on.
        activity.findViewById(R.id.light).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.light_off, shadowOf(activity.findViewById(R.id.light).getBackground()).getCreatedFromResId());
        activity.findViewById(R.id.light).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.light_on, shadowOf(activity.findViewById(R.id.light).getBackground()).getCreatedFromResId());
        // Back must set CANCELED before finishing.
        activity.findViewById(R.id.back).performClick();
        assertEquals(CameraCaptureActivity.CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingCameraPermissionEndsWithItsCode() {
        // Denying CAMERA, index 1 in BaseCaptureActivity's permission list, makes onResume finish
        // with UNATH_CAMERA before any camera opens.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        CameraCaptureActivity activity = capture(new Intent()).get();
        assertEquals(CameraCaptureActivity.UNATH_CAMERA, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scannedCardIsRecognisedAndShown() throws Exception {
        Map<String, String> licence = new HashMap<>();
        for (String field : FIELDS) {
            licence.put(field, field + " value");
        }
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.camera).performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // The server is given the full field map through setPaid. The result must carry every
        // field as an extra, plus the portrait bytes.
        CameraCaptureActivity activity = scan(started, true, licence);
        assertEquals(CameraCaptureActivity.SUCCESS, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        for (String field : FIELDS) {
            assertEquals(field + " value", result.getStringExtra(field));
        }
        assertNotNull(result.getByteArrayExtra("portrait_bitmap"));
        // The progress dialog must show "识别中..." and be dismissed by the time the activity
        // finishes.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("识别中...", ((TextView) progress.findViewById(R.id.spinner_message)).getText().toString());
        assertFalse(progress.isShowing());

        // MainActivity must then write both images to files and open FrontActivity with their
        // paths. Both files must exist, and the name must reach its view.
        shadowOf(main).receiveResult(started, 0, result);
        Intent front = shadowOf(main).getNextStartedActivity();
        assertEquals(FrontActivity.class.getName(), front.getComponent().getClassName());
        assertTrue(new File(front.getStringExtra("front_driving_license_path")).isFile());
        assertTrue(new File(front.getStringExtra("portrait_path")).isFile());
        Activity shown = Robolectric.buildActivity(FrontActivity.class, front).setup().get();
        assertEquals("name value", ((TextView) shown.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void unpaidServiceEndsWithItsCode() throws Exception {
        // A null setPaid map must end with INSUFFICENT_BALANCE.
        assertEquals(CameraCaptureActivity.INSUFFICENT_BALANCE, shadowOf(scan(new Intent(), true, null)).getResultCode());
    }

    @Test
    public void replyWithoutFieldsEndsWithServerError() throws Exception {
        // An empty map, with the server up, must end with INTERNAL_SERVER_ERROR and still dismiss
        // the progress dialog.
        CameraCaptureActivity activity = scan(new Intent(), true, new HashMap<>());
        assertEquals(CameraCaptureActivity.INTERNAL_SERVER_ERROR, shadowOf(activity).getResultCode());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void serverGoneEndsWithNetworkError() throws Exception {
        // With serverUp false nothing ever listens on the port, so the scan must end with
        // NETWORK_CONNECTION_ERROR.
        assertEquals(CameraCaptureActivity.NETWORK_CONNECTION_ERROR, shadowOf(scan(new Intent(), false, null)).getResultCode());
    }
}
