/*
 * Builds MainActivity under Robolectric and checks its two buttons, the about page, the camera
 * round trip and the exit on a second back press. Clicks and back presses go straight to the
 * activity, and what it starts or shows is read back from its shadow's recorded intents and from
 * ShadowToast. The scan test replays three CameraCaptureActivity results in order on one request:
 * a cancel, a success carrying licence bytes and a class, then a network error.
 */
package com.welsaro.ocrdrivinglicensedemo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welsaro.ocrdrivinglicense.CameraCaptureActivity;
import com.welsaro.ocrdrivinglicensedemo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new test instance for each method, so each test gets its own activity; setup()
     * takes it through create, start and resume so its views can be found.
     */
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void mainScreenShowsAboutAndCamera() {
        assertTrue(main.findViewById(R.id.about) instanceof ImageButton);
        assertEquals(View.VISIBLE, main.findViewById(R.id.about).getVisibility());
        assertTrue(main.findViewById(R.id.camera) instanceof ImageButton);
        assertEquals(View.VISIBLE, main.findViewById(R.id.camera).getVisibility());
    }

    @Test
    public void aboutShowsVersionAndCloses() {
        main.findViewById(R.id.about).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        TextView version = about.findViewById(R.id.version);
        assertEquals("1.0", version.getText().toString());
        ((ViewGroup) version.getParent()).getChildAt(2).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void scanResultIsSavedAndShown() throws Exception {
        main.findViewById(R.id.camera).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CameraCaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(MainActivity.TAKE_PHOTO, started.requestCode);
        // The for-result start is also recorded as a plain started activity; taking it here
        // empties that queue, which the null check after the cancel depends on.
        assertEquals(started.intent, shadowOf(main).getNextStartedActivity());

        // receiveResult hands the result to MainActivity's onActivityResult under the request code
        // recorded for this intent, TAKE_PHOTO.
        shadowOf(main).receiveResult(started.intent, CameraCaptureActivity.CANCELED, null);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());

        byte[] licence = {1, 2, 3};
        Intent data = new Intent().putExtra("driving_license_bitmap", licence).putExtra("class", "C1");
        shadowOf(main).receiveResult(started.intent, CameraCaptureActivity.SUCCESS, data);
        Intent front = shadowOf(main).getNextStartedActivity();
        assertEquals(FrontActivity.class.getName(), front.getComponent().getClassName());
        String path = front.getStringExtra("front_driving_license_path");
        assertTrue(new File(path).getName().matches("\\d{13}\\.jpg"));
        // The file must hold exactly {1, 2, 3}, so the extra's bytes are written unchanged, not
        // re-encoded as an image.
        assertArrayEquals(licence, Files.readAllBytes(new File(path).toPath()));
        // The portrait path comes from the name alone: for .../1234567890123.jpg it is
        // .../1234567890123_portrait.jpg, and no file is made there.
        assertEquals(path.replace(".jpg", "_portrait.jpg"), front.getStringExtra("portrait_path"));
        assertFalse(new File(front.getStringExtra("portrait_path")).exists());
        assertEquals("C1", front.getStringExtra("class"));

        shadowOf(main).receiveResult(started.intent, CameraCaptureActivity.NETWORK_CONNECTION_ERROR, null);
        // The network error result is reported as a toast carrying its code, 5.
        assertEquals("错误码: 5", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondBackExits() {
        main.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
