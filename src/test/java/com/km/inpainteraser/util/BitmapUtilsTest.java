/*
 * Checks BitmapUtils on photos written to the cache folder. calculateInSampleSize is fed only the
 * bounds it reads. loadScaledBitmap is given PNG and JPEG files, some with an EXIF orientation
 * tag, and must subsample large photos and turn rotated ones upright.
 */
package com.km.inpainteraser.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        // Only outWidth and outHeight are set, as a bounds-only decode would leave them.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return BitmapUtils.calculateInSampleSize(options, reqWidth, reqHeight);
    }

    @Test
    public void sampleSizeFollowsTheShorterSideAndCapsThePixels() {
        // A photo already smaller than the request on both sides keeps a sample size of 1.
        assertEquals(1, sampleSize(300, 200, 320, 470));
        assertEquals(3, sampleSize(4000, 3000, 1000, 1000));
        // Swapping the sides gives the same answer, so the sample size does not depend on
        // orientation.
        assertEquals(3, sampleSize(3000, 4000, 1000, 1000));
        // A panorama's shorter side fits, but its pixels pass twice the requested ones.
        assertEquals(2, sampleSize(8000, 1000, 1000, 1000));
    }

    /** A photo whose left half is red and right half blue. */
    private Uri photo(String name, Bitmap.CompressFormat format, int width, int height, int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // The left half is painted red, so each rotation can be told by where the red half ends
        // up.
        new Canvas(bitmap).drawRect(0, 0, width / 2f, height, red);
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the JPEG colours near enough for the thresholds in red().
            bitmap.compress(format, 100, out);
        }
        // Orientation 1 is ORIENTATION_NORMAL. It writes no tag, so the PNG photos get no EXIF at
        // all.
        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return Uri.fromFile(file);
    }

    private static boolean red(int pixel) {
        // The loose thresholds let JPEG blur along the red/blue edge pass, since only pixels well
        // inside a half are sampled.
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }

    @Test
    public void aPhotoLargerThanTheDisplayIsSubsampled() throws Exception {
        Bitmap small = BitmapUtils.loadScaledBitmap(context, photo("small.png", Bitmap.CompressFormat.PNG, 300, 200, 1), 320, 470);
        assertEquals(300, small.getWidth());
        Bitmap large = BitmapUtils.loadScaledBitmap(context, photo("large.png", Bitmap.CompressFormat.PNG, 1600, 1200, 1), 320, 470);
        // 1200 / 470 rounds to a sample size of 3.
        assertEquals(533, large.getWidth());
        // Both sides are divided by the same sample size of 3: 1600 / 3 = 533 with the remainder
        // dropped, and 1200 / 3 = 400.
        assertEquals(400, large.getHeight());
    }

    @Test
    public void exifOrientationIsApplied() throws Exception {
        // Turning 40 × 20 by 90 degrees clockwise gives 20 × 40 and moves the red left half to the
        // top. So (10, 5) is red and (10, 35) is not.
        Bitmap turned = BitmapUtils.loadScaledBitmap(context,
                photo("r90.jpg", Bitmap.CompressFormat.JPEG, 40, 20, ExifInterface.ORIENTATION_ROTATE_90), 320, 470);
        assertEquals(20, turned.getWidth());
        assertTrue(red(turned.getPixel(10, 5)) && !red(turned.getPixel(10, 35)));

        turned = BitmapUtils.loadScaledBitmap(context,
                photo("r180.jpg", Bitmap.CompressFormat.JPEG, 40, 20, ExifInterface.ORIENTATION_ROTATE_180), 320, 470);
        assertEquals(40, turned.getWidth());
        assertTrue(!red(turned.getPixel(5, 10)) && red(turned.getPixel(35, 10)));

        turned = BitmapUtils.loadScaledBitmap(context,
                photo("r270.jpg", Bitmap.CompressFormat.JPEG, 40, 20, ExifInterface.ORIENTATION_ROTATE_270), 320, 470);
        assertEquals(20, turned.getWidth());
        assertTrue(!red(turned.getPixel(10, 5)) && red(turned.getPixel(10, 35)));
    }
}
