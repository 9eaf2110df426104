/*
 * Runs the Inpainter directly on small bitmaps where pure green marks the hole, using a cut screen
 * only for the view and action bar it reports to. Each run waits for the ResultListener on the
 * main looper and then for the worker threads to end, so no thread lives on into the next test.
 * The cases cover filling from the surrounding colour, a bitmap with no hole, and cancelling
 * midway.
 */
package com.km.inpainteraser;

import static com.km.inpainteraser.AppTestSupport.idleUntil;
import static com.km.inpainteraser.AppTestSupport.openCutScreen;
import static com.km.inpainteraser.AppTestSupport.photo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.km.inpainteraser.cut.CutPhotoActivity;
import com.km.inpainteraser.cut.CutPhotoView;
import com.km.inpainteraser.gradient.Inpainter;
import com.km.inpainteraser.ui.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class InpainterTest {

    /**
     * Set by start, so inpaint can read the title of the screen the Inpainter reports to.
     */
    private CutPhotoActivity activity;

    /** Starts the Inpainter over the bitmap as the cut screen does. */
    private Inpainter start(Bitmap bitmap, Inpainter.ResultListener listener) throws Exception {
        PreferenceHelper.setFirstTimeCut(RuntimeEnvironment.getApplication(), false);
        activity = openCutScreen(photo("field.png", 400, 300, Color.BLUE));
        Inpainter inpainter = new Inpainter(activity.<CutPhotoView>findViewById(R.id.sticker),
                activity.getSupportActionBar(), listener);
        inpainter.startInpaint(bitmap);
        return inpainter;
    }

    /** Whether the worker threads of every inpaint have ended. */
    private static boolean workersEnded() {
        // Threads from the Executors' default factory are named pool-N-thread-M; the check waits
        // until none is alive anywhere in the JVM.
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().matches("pool-\\d+-thread-\\d+"));
    }

    /** Runs the Inpainter over the bitmap, and waits for its result and for its threads to end. */
    private Bitmap inpaint(Bitmap bitmap) throws Exception {
        AtomicReference<Bitmap> result = new AtomicReference<>();
        Inpainter inpainter = start(bitmap, result::set);
        idleUntil(() -> result.get() != null);
        // By the time the result arrives the Inpainter is no longer busy and the title is back to
        // apply_easy_erase.
        assertFalse(inpainter.isBusy());
        assertEquals(activity.getString(R.string.apply_easy_erase), activity.getSupportActionBar().getTitle());
        idleUntil(InpainterTest::workersEnded);
        return result.get();
    }

    private static int holes(Bitmap bitmap) {
        int holes = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Only exact Color.GREEN counts as a hole pixel.
                holes += bitmap.getPixel(x, y) == Color.GREEN ? 1 : 0;
            }
        }
        return holes;
    }

    @Test
    public void aHoleIsFilledWithTheColourAroundIt() throws Exception {
        // Yellow on the left, blue on the right, a green hole well inside the yellow.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 40; y++) {
                // The hole covers x 8..19, y 12..27, with ten yellow columns between it and the
                // blue from x = 30.
                boolean hole = x >= 8 && x < 20 && y >= 12 && y < 28;
                bitmap.setPixel(x, y, hole ? Color.GREEN : x < 30 ? Color.YELLOW : Color.BLUE);
            }
        }
        Bitmap filled = inpaint(bitmap);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 40; y++) {
                // The test expects exact yellow inside the hole, so any blend with the blue side
                // fails.
                assertEquals(x + "," + y, x < 30 ? Color.YELLOW : Color.BLUE, filled.getPixel(x, y));
            }
        }
    }

    @Test
    public void aBitmapWithoutAHoleComesBackUnchanged() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // One step off pure green is not a hole, so this pixel must come back as it was.
        bitmap.setPixel(3, 4, Color.rgb(0, 254, 0));
        Bitmap result = inpaint(bitmap);
        assertEquals(Color.rgb(0, 254, 0), result.getPixel(3, 4));
        assertEquals(Color.RED, result.getPixel(19, 9));
    }

    @Test
    public void cancellingStopsTheWorkersBeforeTheHoleIsFilled() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.YELLOW);
        Paint green = new Paint();
        green.setColor(Color.GREEN);
        // A hole of 100 by 80 = 8000 pixels.
        new Canvas(bitmap).drawRect(50, 35, 150, 115, green);
        // A cancelled run must never deliver a result; the listener fails the test if it does.
        Inpainter inpainter = start(bitmap, result -> fail("a cancelled inpaint gave a result"));
        // The fill is written into this bitmap itself, so the wait watches it until some hole
        // pixels are gone.
        idleUntil(() -> holes(bitmap) < 100 * 80);
        inpainter.cancelTask();
        assertFalse(inpainter.isBusy());
        idleUntil(InpainterTest::workersEnded);
        // Some hole is left, so the workers stopped before finishing.
        assertTrue(holes(bitmap) > 0);
    }
}
