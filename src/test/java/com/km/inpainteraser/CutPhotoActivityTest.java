/*
 * Drives the cut screen as a user would: open a photo through the home screen, trace strokes on
 * the cut view, then check the view's bitmap and displayRect, the action bar title, the hint and
 * snackbars. Stroke coordinates are view pixels; the comments convert them to photo pixels with
 * the fit scale.
 */
package com.km.inpainteraser;

import static com.km.inpainteraser.AppTestSupport.drawn;
import static com.km.inpainteraser.AppTestSupport.erased;
import static com.km.inpainteraser.AppTestSupport.idleUntil;
import static com.km.inpainteraser.AppTestSupport.loop;
import static com.km.inpainteraser.AppTestSupport.openCutScreen;
import static com.km.inpainteraser.AppTestSupport.photo;
import static com.km.inpainteraser.AppTestSupport.snackbarText;
import static com.km.inpainteraser.AppTestSupport.trace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.km.inpainteraser.cut.CutPhotoActivity;
import com.km.inpainteraser.cut.CutPhotoView;
import com.km.inpainteraser.helpview.HelpAnimationView;
import com.km.inpainteraser.ui.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CutPhotoActivityTest {
    private static final int BLUE = Color.rgb(30, 120, 200);

    @Before
    public void helpSeen() {
        // Runs before each test, so the cut screen opens without the help dialog unless a test
        // turns it back on.
        PreferenceHelper.setFirstTimeCut(RuntimeEnvironment.getApplication(), false);
    }

    /**
     * Null once the hint view has left the layout, which tells a closed hint apart from an empty
     * one.
     */
    private static String hint(CutPhotoActivity activity) {
        TextView text = activity.findViewById(R.id.textViewActivityStickerInfoSticker);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void loadsFileAndContentPhotosFittedToTheView() throws Exception {
        CutPhotoActivity landscape = openCutScreen(photo("wide.png", 400, 300, BLUE));
        CutPhotoView view = landscape.findViewById(R.id.sticker);
        assertEquals(400, view.getBitmap().getWidth());
        // The view is 320 by 414: a 400 by 300 photo fits the width at 0.8, giving 320 by 240,
        // centred at (414 - 240) / 2 = 87.
        assertEquals(new Rect(0, 87, 320, 327), view.displayRect);

        // Moved under external storage, where the test expects the app's FileProvider to serve it,
        // giving a content Uri instead of a file Uri.
        File tall = new File(Environment.getExternalStorageDirectory(), "tall.png");
        assertTrue(new File(photo("tall.png", 300, 600, BLUE).getPath()).renameTo(tall));
        Uri content = FileProvider.getUriForFile(landscape, "com.km.inpainteraser.fileprovider", tall);
        CutPhotoActivity portrait = openCutScreen(content);
        view = portrait.findViewById(R.id.sticker);
        assertEquals(600, view.getBitmap().getHeight());
        // displayRect is read after a draw, so the view has recomputed it for the new photo.
        drawn(view);
        // A 300 by 600 photo fits the height at 414 / 600 = 0.69, giving 207 by 414, centred at
        // (320 - 207) / 2 = 56.
        assertEquals(new Rect(56, 0, 263, 414), view.displayRect);

        // From a height fit to a width fit the image starts again at the left edge; null clears it.
        view.setSourceBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        drawn(view);
        assertEquals(new Rect(0, 87, 320, 327), view.displayRect);
        view.setSourceBitmap(null);
        // Only has to draw without throwing when there is no bitmap.
        drawn(view);
    }

    @Test
    public void aPhotoThatCannotBeLoadedIsReportedAndTheScreenCloses() throws Exception {
        CutPhotoActivity activity = openCutScreen(Uri.fromFile(new File("/no/such/photo.png")));
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.msg_unable_to_load_photo), ShadowToast.getTextOfLatestToast());
    }

    private static long helpDialogsShown() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof HelpDialog).count();
    }

    @Test
    public void helpDemoShowsOnTheFirstVisitAndFromTheMenu() throws Exception {
        // Overrides the before-hook so the dialog opens with the screen.
        PreferenceHelper.setFirstTimeCut(RuntimeEnvironment.getApplication(), true);
        Uri photo = photo("help.png", 400, 300, BLUE);
        CutPhotoActivity first = openCutScreen(photo);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof HelpDialog);
        assertTrue(help.isShowing());
        // Not cancelable, so back and outside touches leave it open.
        assertFalse(shadowOf(help).isCancelable());

        // The demo: help_original, then the traced outline filled green.
        HelpAnimationView demo = help.findViewById(R.id.help_animation_view);
        // The demo draws a 400 by 220 scene scaled to fit and centred; scene point (310, 150) maps
        // to (x, y) with that scale and offset.
        float scale = Math.min(demo.getWidth() / 400f, demo.getHeight() / 220f);
        int x = (int) ((demo.getWidth() - 400 * scale) / 2 + 310 * scale);
        int y = (int) ((demo.getHeight() - 220 * scale) / 2 + 150 * scale);
        assertEquals(0xFFE57373, drawn(demo).getPixel(x, y));
        // The test relies on each draw advancing the demo by one point, so POINTS.length - 1 more
        // draws reach the last frame.
        for (int frame = 1; frame < HelpAnimationView.POINTS.length; frame++) {
            drawn(demo);
        }
        assertEquals(Color.GREEN, drawn(demo).getPixel(x, y));

        help.findViewById(R.id.btn_help_close).performClick();
        assertFalse(help.isShowing());
        // Closing clears the first-visit flag, so the next cut screen opens without the dialog.
        assertFalse(PreferenceHelper.isFirstTimeCut(first));

        CutPhotoActivity second = openCutScreen(photo);
        assertEquals(1, helpDialogsShown());
        shadowOf(second).clickMenuItem(R.id.action_help);
        // The menu item shows the demo whatever the flag says.
        assertEquals(2, helpDialogsShown());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void hintShowsUntilClosedAndOnlyWhenHintsAreOn() throws Exception {
        Uri photo = photo("hint.png", 400, 300, BLUE);
        CutPhotoActivity activity = openCutScreen(photo);
        assertEquals(activity.getString(R.string.label_screen_1_erase_message), hint(activity));
        activity.findViewById(R.id.ib_close_info).performClick();
        // One second lets the removal of the hint fragment finish before it is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(null, activity.getSupportFragmentManager().findFragmentById(R.id.ll_cut_info));
        assertEquals(null, hint(activity));

        // Hints are read from preferences named after the app; with this key off the next cut
        // screen shows no hint at all.
        RuntimeEnvironment.getApplication().getSharedPreferences(activity.getString(R.string.app_name), 0).edit()
                .putBoolean("advance selector_btn_screen_hints enable", false).commit();
        assertEquals(null, hint(openCutScreen(photo)));
    }

    private static void assertAllBlue(Bitmap shown, Rect area) {
        for (int x = area.left; x < area.right; x++) {
            for (int y = area.top; y < area.bottom; y++) {
                assertEquals(x + "," + y, BLUE, shown.getPixel(x, y));
            }
        }
    }

    @Test
    public void tracingALoopErasesTheObjectFromItsSurroundings() throws Exception {
        // Photo pixels map to the view at 0.8, below a top of 87: the red object sits at (160, 207),
        // a magenta mark, brighter than the blue around the object, at (64, 151).
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(BLUE);
        Canvas canvas = new Canvas(picture);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(new Rect(180, 130, 220, 170), paint);
        paint.setColor(Color.MAGENTA);
        canvas.drawRect(new Rect(60, 60, 100, 100), paint);
        CutPhotoActivity activity = openCutScreen(photo("objects.png", picture));
        CutPhotoView view = activity.findViewById(R.id.sticker);
        // This loop surrounds the red square at photo (200, 150) and stays clear of the magenta
        // mark.
        trace(view, loop(160, 207, 40));
        // The title switches to process_msg before trace returns.
        assertEquals(activity.getString(R.string.process_msg), activity.getSupportActionBar().getTitle());
        // While the work runs the view shows an 80-pixel-wide bitmap with green at (40, 30), the
        // hole being filled.
        assertEquals(80, view.getBitmap().getWidth());
        assertEquals(Color.GREEN, view.getBitmap().getPixel(40, 30));
        idleUntil(() -> erased(activity));

        Bitmap shown = view.getBitmap();
        // Afterwards the view holds the whole photo at view scale: 400 × 0.8 = 320 wide.
        assertEquals(320, shown.getWidth());
        // The red square lands at 144..176 by 104..136 here (photo × 0.8, no top offset), inside
        // the checked area.
        assertAllBlue(shown, new Rect(110, 70, 210, 170));
        // The magenta mark, photo 60..100, is 48..80 here; it lay outside the loop and is kept.
        assertEquals(Color.MAGENTA, shown.getPixel(64, 64));
        assertEquals(activity.getString(R.string.draw_again_to_improve), hint(activity));
        assertTrue(activity.findViewById(R.id.fab_button_cut).isShown());

        // View (64, 151) is bitmap (64, 151 - 87 = 64), the centre of the magenta mark.
        trace(view, loop(64, 151, 30));
        idleUntil(() -> erased(activity));
        assertAllBlue(view.getBitmap(), new Rect(0, 0, 320, 240));
    }

    @Test
    public void cutButtonClosesAnOpenStrokeAndRefusesAFlatOne() throws Exception {
        CutPhotoActivity activity = openCutScreen(photo("open.png", 400, 300, BLUE, new Rect(180, 130, 220, 170)));
        CutPhotoView view = activity.findViewById(R.id.sticker);
        View cut = activity.findViewById(R.id.fab_button_cut);
        assertFalse(cut.isClickable());
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 40, 200, 0));
        // A finger still down keeps the button off; it turns clickable only after the lift.
        assertFalse(cut.isClickable());
        // A straight line from view x 40 to 280 at one height encloses no area.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 1, MotionEvent.ACTION_MOVE, 280, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 2, MotionEvent.ACTION_UP, 280, 200, 0));
        assertTrue(cut.isClickable());
        cut.performClick();
        idleUntil(() -> snackbarText(activity) != null);
        // Such a stroke is refused with a snackbar and no inpaint starts.
        assertEquals(activity.getString(R.string.msg_select_some_Area), snackbarText(activity));
        assertFalse(activity.getString(R.string.process_msg).equals(activity.getSupportActionBar().getTitle()));

        // An open U round the square: the stroke ends far from its start, the button closes it.
        trace(view, new float[]{120, 167}, new float[]{120, 247}, new float[]{200, 247}, new float[]{200, 167});
        // The U spans view 120..200 by 167..247, photo 150..250 by 100..200, round the square; its
        // ends lie 80 pixels apart, so only the button's closing starts the inpaint.
        cut.performClick();
        assertEquals(activity.getString(R.string.process_msg), activity.getSupportActionBar().getTitle());
        idleUntil(() -> erased(activity));
        // The square sits at 144..176 by 104..136 in the result, inside this area with a margin.
        assertAllBlue(view.getBitmap(), new Rect(125, 85, 195, 155));
    }

    @Test
    public void aStrokeClosesOnlyWhenItEndsWithinTheToleranceOfItsStart() throws Exception {
        CutPhotoActivity activity = openCutScreen(photo("close.png", 400, 300, BLUE));
        CutPhotoView view = activity.findViewById(R.id.sticker);
        // The tolerance is the 5 dp dashed stroke: 5 px here, on each axis.
        trace(view, new float[]{120, 170}, new float[]{200, 170}, new float[]{200, 240}, new float[]{124, 174});
        // The end (124, 174) is 4 pixels from the start on each axis, within 5, so lifting closes
        // the stroke and starts the inpaint.
        assertEquals(activity.getString(R.string.process_msg), activity.getSupportActionBar().getTitle());
        idleUntil(() -> erased(activity));

        // Here the end (126, 173) is 6 pixels off in x, past 5, so the stroke stays open.
        trace(view, new float[]{120, 170}, new float[]{200, 170}, new float[]{200, 240}, new float[]{126, 173});
        // No inpaint started, so the title still reads apply_easy_erase from the first one.
        assertTrue(erased(activity));
    }

    @Test
    public void magnifierShowsWhileAFingerIsOnThePhoto() throws Exception {
        CutPhotoActivity activity = openCutScreen(photo("magnify.png", 400, 300, BLUE, new Rect(180, 130, 220, 170)));
        CutPhotoView view = activity.findViewById(R.id.sticker);
        long time = SystemClock.uptimeMillis();
        // The magnifier's centre (193, 126) lies over blue; it shows the red under the finger.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 160, 207, 0));
        assertEquals(Color.RED, drawn(view).getPixel(193, 126));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 1, MotionEvent.ACTION_UP, 160, 207, 0));
        assertEquals(BLUE, drawn(view).getPixel(193, 126));

        // With this key off in the app's preferences, no magnifier shows even while a finger is
        // down.
        activity.getSharedPreferences(activity.getString(R.string.app_name), 0).edit()
                .putBoolean("cut magnify enable", false).commit();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 2, MotionEvent.ACTION_DOWN, 160, 207, 0));
        assertEquals(BLUE, drawn(view).getPixel(193, 126));
    }
}
