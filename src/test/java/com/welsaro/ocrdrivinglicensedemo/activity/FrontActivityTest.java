/*
 * Tests FrontActivity with a real JPEG on disk and a portrait path with no file behind it,
 * checking which image, text and validity row it shows. show writes a blank 88x60 image to a temp
 * file and passes both paths plus the licence fields as extras; only valid_date varies between
 * tests.
 */
package com.welsaro.ocrdrivinglicensedemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsaro.ocrdrivinglicensedemo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FrontActivityTest {

    private static FrontActivity show(String validDate) throws Exception {
        File image = File.createTempFile("licence", ".jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(88, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The portrait path names a file that is never written.
        Intent intent = new Intent().putExtra("front_driving_license_path", image.getPath())
                .putExtra("portrait_path", image.getPath() + ".missing").putExtra("name", "张三").putExtra("class", "C1")
                .putExtra("valid_from", "2020-01-01").putExtra("valid_for", "6年").putExtra("valid_date", validDate);
        return Robolectric.buildActivity(FrontActivity.class, intent).setup().get();
    }

    private static String text(FrontActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsImagesFieldsAndValidDateRow() throws Exception {
        FrontActivity front = show("2026-01-01至2032-01-01");
        assertNotNull(((ImageView) front.findViewById(R.id.front_driving_license)).getDrawable());
        // With no portrait file, the ImageView holds a BitmapDrawable whose bitmap is null, rather
        // than failing.
        assertNull(((BitmapDrawable) ((ImageView) front.findViewById(R.id.portrait)).getDrawable()).getBitmap());
        assertEquals("张三", text(front, R.id.name));
        assertEquals("C1", text(front, R.id.driving_class));
        // A non-empty valid_date shows the single date row and hides the from/for row.
        assertEquals("2026-01-01至2032-01-01", text(front, R.id.valid_date));
        assertEquals(View.VISIBLE, front.findViewById(R.id.valid_date_layout).getVisibility());
        assertEquals(View.GONE, front.findViewById(R.id.valid_from_for_layout).getVisibility());

        // Clicking the first child of the name view's parent must by itself finish the activity.
        ViewGroup content = (ViewGroup) ((ViewGroup) front.findViewById(R.id.name).getParent());
        content.getChildAt(0).performClick();
        assertTrue(front.isFinishing());
    }

    @Test
    public void emptyValidDateShowsFromForRow() throws Exception {
        // An empty valid_date switches the rows: the from/for row is visible with its own values
        // and the date row is gone.
        FrontActivity front = show("");
        assertEquals("2020-01-01", text(front, R.id.valid_from));
        assertEquals("6年", text(front, R.id.valid_for));
        assertEquals(View.VISIBLE, front.findViewById(R.id.valid_from_for_layout).getVisibility());
        assertEquals(View.GONE, front.findViewById(R.id.valid_date_layout).getVisibility());
    }
}
