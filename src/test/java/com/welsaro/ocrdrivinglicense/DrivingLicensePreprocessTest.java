/*
 * Checks DrivingLicensePreprocess on synthetic grey frames. nv21 builds an NV21 image, argb
 * converts it with DecodeHandler.decodeYUV420SP, and each test calls findContour and then reads
 * the static getters for size, side, portrait and last error. The getters report the latest call,
 * so each assertion must follow the call it checks. The last test covers the activity's sign
 * string and the way auth changes its third field.
 */
package com.welsaro.ocrdrivinglicense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DrivingLicensePreprocessTest {

    /** An NV21 frame: dark background, a light card, a dark photo block (photo may be null). */
    static byte[] nv21(int width, int height, Rect card, Rect photo) {
        // A luma plane of width*height bytes, followed by interleaved chroma at half resolution,
        // width*height/2 bytes: 640x480 gives 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // Chroma 128 on both channels carries no colour, so the decoded image is pure grey.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean inPhoto = photo != null && photo.contains(x, y);
                // Luma is 30 in the photo, 220 on the card and 20 for the background. The photo
                // test comes first, so it wins inside the card.
                frame[y * width + x] = (byte) (inPhoto ? 30 : card != null && card.contains(x, y) ? 220 : 20);
            }
        }
        return frame;
    }

    private static int[] argb(byte[] frame, int width, int height) {
        int[] pix = new int[width * height];
        DecodeHandler.decodeYUV420SP(pix, frame, width, height);
        return pix;
    }

    @Test
    public void frontPageGivesLicenceAndPortrait() {
        // Card 360x200 at (140,140) with a 70x100 photo at (400,180). The asserted sizes match
        // these rectangles exactly, and side is 0 here but 1 in the back-page test, which has no
        // photo.
        int[] pix = argb(nv21(640, 480, new Rect(140, 140, 500, 340), new Rect(400, 180, 470, 280)), 640, 480);
        int[] licence = DrivingLicensePreprocess.findContour(pix, 640, 480, 400, 260);
        assertEquals(0, DrivingLicensePreprocess.getLastError());
        assertEquals(360, DrivingLicensePreprocess.getWidth());
        assertEquals(200, DrivingLicensePreprocess.getHeight());
        assertEquals(360 * 200, licence.length);
        assertEquals(0, DrivingLicensePreprocess.getSide());
        int[] portrait = DrivingLicensePreprocess.getPortrait();
        assertEquals(0, DrivingLicensePreprocess.getLastError());
        assertEquals(70, DrivingLicensePreprocess.getPortraitWidth());
        assertEquals(100, DrivingLicensePreprocess.getPortraitHeight());
        assertEquals(70 * 100, portrait.length);
    }

    @Test
    public void framesWithoutAWholeCardInTheRectangleGiveNoImage() {
        Rect[] cards = {null, new Rect(280, 200, 360, 280), new Rect(100, 140, 500, 340)}; // none, too small, over the border
        // After every failure getLastError must be non-zero, so a failed call cannot leave an
        // earlier success's code behind.
        for (Rect card : cards) {
            assertNull(DrivingLicensePreprocess.findContour(argb(nv21(640, 480, card, null), 640, 480), 640, 480, 400, 260));
            assertNotEquals(0, DrivingLicensePreprocess.getLastError());
        }
    }

    @Test
    public void backPageHasNoPortrait() {
        int[] pix = argb(nv21(640, 480, new Rect(140, 140, 500, 340), null), 640, 480);
        DrivingLicensePreprocess.findContour(pix, 640, 480, 400, 260);
        assertEquals(0, DrivingLicensePreprocess.getLastError());
        assertEquals(1, DrivingLicensePreprocess.getSide());
        // Asking a back page for its portrait returns null and sets a non-zero error, even though
        // findContour succeeded.
        assertNull(DrivingLicensePreprocess.getPortrait());
        assertNotEquals(0, DrivingLicensePreprocess.getLastError());
    }

    @Test
    public void signGivesFiveFieldsOnTheServerTime() {
        // Only create() runs, so the permission check and camera setup in onResume never happen.
        CameraCaptureActivity activity = Robolectric.buildActivity(CameraCaptureActivity.class).create().get();
        String[] first = activity.sign().split("\\|");
        String[] second = activity.sign().split("\\|");
        assertEquals(5, first.length);
        assertEquals("com.welsaro.ocrdrivinglicensedemo", first[0]);
        // The fourth and fifth fields must differ between two calls made back to back, while the
        // first field is the package name.
        assertNotEquals(first[3], second[3]);
        assertNotEquals(first[4], second[4]);
        long now = System.currentTimeMillis() / 1000;
        // After auth with a time an hour ahead, the third field must be at least that time. The
        // final call sets it back to the present for later tests.
        CameraCaptureActivity.auth((int) now + 3600, "server");
        assertTrue(Long.parseLong(activity.sign().split("\\|")[2]) >= now + 3600);
        CameraCaptureActivity.auth((int) now, "");
    }
}
