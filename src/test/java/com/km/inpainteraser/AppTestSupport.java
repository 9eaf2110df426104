/*
 * Shared helpers for the Robolectric tests. They set up what the app talks to, namely a photo file
 * in the cache folder and an image picker registered with the PackageManager. They also start
 * activities through their full lifecycle, feed the picker's answer back to the home screen and
 * replay touch strokes on the cut view. Because the inpaint runs off the main thread, idleUntil
 * alternates main-looper idling with short sleeps until a condition holds. openCutScreen and
 * erasedCutScreen chain these steps in the order a user takes them.
 */
package com.km.inpainteraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.km.inpainteraser.cut.CutPhotoActivity;
import com.km.inpainteraser.cut.CutPhotoView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** Starts the app as Android would and drives it the way a person does. */
final class AppTestSupport {
    static final String PICKER_PACKAGE = "com.example.gallery";

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 30 seconds in all, checked only after a failed look, so a slow condition fails with
        // "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idling first delivers whatever the worker threads posted to the main thread before
            // the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** A PNG photo of one colour holding red squares, written to the cache folder. */
    static Uri photo(String name, int width, int height, int background, Rect... redSquares) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(background);
        Paint red = new Paint();
        red.setColor(Color.RED);
        Canvas canvas = new Canvas(bitmap);
        for (Rect square : redSquares) {
            canvas.drawRect(square, red);
        }
        return photo(name, bitmap);
    }

    /** The picture as a PNG photo in the cache folder. */
    static Uri photo(String name, Bitmap bitmap) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored and colours read back exactly as
            // drawn.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** An image picker that answers ACTION_GET_CONTENT for images. */
    static void installPicker(String packageName) {
        ComponentName picker = new ComponentName(packageName, packageName + ".Picker");
        IntentFilter filter = IntentFilter.create(Intent.ACTION_GET_CONTENT, "image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(picker, filter);
    }

    /**
     * The image loader is one per process, while each test gets a new Application: start it
     * afresh, as the process would.
     */
    static void restartImageLoader() {
        ImageLoader.getInstance().destroy();
        RuntimeEnvironment.getApplication().onCreate();
    }

    static MainActivity startApp() {
        // setup runs create, start, postCreate and resume and makes the window visible, so views
        // are laid out and clickable.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Erase button, picker answer, then the cut screen that the home screen starts. */
    static CutPhotoActivity openCutScreen(Uri photo) throws Exception {
        installPicker(PICKER_PACKAGE);
        MainActivity home = startApp();
        home.findViewById(R.id.btn_erase_photo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        // 200 is the request code the home screen uses for the picker.
        assertEquals(200, pick.requestCode);
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        Intent cut = shadowOf(home).getNextStartedActivity();
        assertEquals(CutPhotoActivity.class.getName(), cut.getComponent().getClassName());
        // Cleared so a later getNextStartedActivity sees only activities started after the cut
        // screen opens.
        shadowOf(home).clearNextStartedActivities();
        final CutPhotoActivity activity = Robolectric.buildActivity(CutPhotoActivity.class, cut).setup().get();
        final CutPhotoView view = activity.findViewById(R.id.sticker);
        // Waits for the photo to reach the view or for the screen to give up; a photo that cannot
        // be loaded finishes the activity, so the wait ends either way.
        idleUntil(() -> activity.isFinishing() || view.getBitmap() != null);
        return activity;
    }

    /** A cut screen on which a red square was erased from a blue photo. */
    static CutPhotoActivity erasedCutScreen() throws Exception {
        // The red square spans photo pixels 180..220 by 130..170, centred at (200, 150).
        CutPhotoActivity activity = openCutScreen(photo("erase.png", 400, 300, Color.BLUE, new Rect(180, 130, 220, 170)));
        // At scale 0.8 below a top of 87, photo (200, 150) is view (160, 87 + 120 = 207); the half
        // size 40 covers 50 photo pixels, enough to surround the 40-pixel square.
        trace(activity.findViewById(R.id.sticker), loop(160, 207, 40));
        idleUntil(() -> erased(activity));
        return activity;
    }

    /** The action bar's title once the Inpainter has finished. */
    static boolean erased(CutPhotoActivity activity) {
        // The title also reads apply_easy_erase before any inpaint, so this means done only after
        // a stroke that started one; trace has already set process_msg when it returns.
        return activity.getString(R.string.apply_easy_erase).equals(activity.getSupportActionBar().getTitle());
    }

    /** One stroke through the points, in view coordinates, lifted at the last one. */
    static void trace(View view, float[]... points) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            // The first point goes down and the rest move; all events share the down time, each 1
            // ms after the one before.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i, action, points[i][0], points[i][1], 0));
        }
        float[] last = points[points.length - 1];
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + points.length, MotionEvent.ACTION_UP, last[0], last[1], 0));
    }

    /** A closed loop of the given half size round a point, ending where it began. */
    static float[][] loop(float cx, float cy, float half) {
        // Eight points round the centre, the side midpoints pushed out by 4, then a ninth 2 below
        // the first: loop(160, 207, 40) starts at (120, 167) and ends at (120, 169), within the 5
        // px closing tolerance.
        return new float[][]{{cx - half, cy - half}, {cx, cy - half - 4}, {cx + half, cy - half}, {cx + half + 4, cy},
                {cx + half, cy + half}, {cx, cy + half + 4}, {cx - half, cy + half}, {cx - half - 4, cy}, {cx - half, cy - half + 2}};
    }

    /** The text of the snackbar on screen, or null. */
    static String snackbarText(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The snackbar's action opens this app's page in the system settings. */
    static void assertSnackbarOpensAppSettings(Activity activity) {
        View action = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        action.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The same Uri that SettingsOpener.openSettings builds from this app's package name.
        assertEquals("package:com.km.inpainteraser", settings.getDataString());
    }

    static Bitmap drawn(View view) {
        // The view must already be laid out; a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private AppTestSupport() {
    }
}
