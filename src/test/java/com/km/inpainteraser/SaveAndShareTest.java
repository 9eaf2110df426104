/*
 * Drives the photo cut screen under Robolectric to check the save flow. Saving is refused until an
 * erase has been started and has finished. In the save dialog, No keeps the screen, while Yes
 * writes a JPEG through MediaStore, finishes the screen and starts ShareActivity with the new
 * row's Uri. A write that fails is reported and keeps the screen. A storage permission answer
 * either saves or leaves. ShareActivity is then checked on its own: it must load the saved image
 * and pass it to a share chooser. Screens are built and waited on through the AppTestSupport
 * helpers.
 */
package com.km.inpainteraser;

import static com.km.inpainteraser.AppTestSupport.erasedCutScreen;
import static com.km.inpainteraser.AppTestSupport.idleUntil;
import static com.km.inpainteraser.AppTestSupport.loop;
import static com.km.inpainteraser.AppTestSupport.openCutScreen;
import static com.km.inpainteraser.AppTestSupport.photo;
import static com.km.inpainteraser.AppTestSupport.assertSnackbarOpensAppSettings;
import static com.km.inpainteraser.AppTestSupport.snackbarText;
import static com.km.inpainteraser.AppTestSupport.trace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.feedback.PromptPreferences;

import com.km.inpainteraser.cut.CutPhotoActivity;
import com.km.inpainteraser.ui.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class SaveAndShareTest {

    @Before
    public void helpSeen() {
        // Robolectric gives every test a fresh application, so the first-time-cut preference is
        // cleared again before each test rather than once.
        PreferenceHelper.setFirstTimeCut(RuntimeEnvironment.getApplication(), false);
    }

    private static AlertDialog clickSave(CutPhotoActivity activity) {
        // Counting the dialogs already shown stops a dialog left over from an earlier click from
        // being taken for a new one. A null result is how the tests see a refused save.
        int shown = ShadowDialog.getShownDialogs().size();
        shadowOf(activity).clickMenuItem(R.id.action_save);
        return ShadowDialog.getShownDialogs().size() > shown ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    private static boolean red(int pixel) {
        // Only the red channel is tested, against half of 255, because a JPEG round trip shifts
        // colours and an exact match would fail.
        return Color.red(pixel) > 128;
    }

    @Test
    public void saveIsRefusedBeforeAnEraseAndWhileErasing() throws Exception {
        CutPhotoActivity activity = openCutScreen(photo("early.png", 400, 300, Color.BLUE));
        // No erase has run yet, so Save shows no dialog. The refusal arrives as a snackbar, which
        // is waited for because it appears after queued main-looper work.
        assertNull(clickSave(activity));
        idleUntil(() -> snackbarText(activity) != null);
        assertEquals(activity.getString(R.string.msg_pls_easy_erase_once), snackbarText(activity));

        // Tracing a path on the sticker view starts an erase. A save pressed while it still runs
        // is refused with its own message, not the one shown before any erase.
        trace(activity.findViewById(R.id.sticker), loop(160, 207, 40));
        assertNull(clickSave(activity));
        idleUntil(() -> activity.getString(R.string.msg_let_inpaint_complete).equals(snackbarText(activity)));
    }

    /** A MediaStore on a full storage: it makes the row, but no byte can be written to it. */
    public static class FullMediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Hands back a row Uri without storing anything, so the app gets past the insert and
            // fails only later, when it writes the bytes.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // /dev/full opens without error but fails every write with "no space left on device".
            // Whatever the app writes into this descriptor therefore throws. The requested mode is
            // ignored: the file is always opened write-only.
            return ParcelFileDescriptor.open(new File("/dev/full"), ParcelFileDescriptor.MODE_WRITE_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A null cursor means the app can read nothing back from this provider; the
            // failing-write test never reaches a query.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void yesSavesTheErasedPhotoAsJpegAndOpensTheShareScreen() throws Exception {
        CutPhotoActivity activity = erasedCutScreen();
        AlertDialog dialog = clickSave(activity);
        // A dialog that cannot be cancelled can be left only through its buttons, never with Back
        // or a touch outside it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(activity.getString(R.string.save_dialog_title),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.are_you_finished),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No must close the dialog and start nothing, so the screen is still usable and can be
        // saved again below.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        clickSave(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save finishes asynchronously, so the test idles the looper until the screen has
        // finished before reading the snackbar and the started intent.
        idleUntil(activity::isFinishing);
        assertEquals(activity.getString(R.string.saved_on_gallery), snackbarText(activity));
        // A successful save also sets the "pasted" flag in PromptPreferences.
        assertTrue(PromptPreferences.hasPastedText(activity));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());

        // The share intent's data is the MediaStore row itself. It must sit under
        // DCIM/InPaintEraser with a name of digits between "InPaintEraser" and ".jpg".
        try (Cursor row = activity.getContentResolver().query(share.getData(), null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("DCIM/InPaintEraser", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)).matches("InPaintEraser\\d+\\.jpg"));
        }
        byte[] head = new byte[2];
        try (InputStream in = activity.getContentResolver().openInputStream(share.getData())) {
            assertEquals(2, in.read(head));
        }
        // A JPEG stream starts with the start-of-image marker FF D8. The & 0xFF masks are needed
        // because Java bytes are signed: 0xFF reads as -1, and without the mask -1 << 8 would set
        // every high bit.
        assertEquals(0xFFD8, (head[0] & 0xFF) << 8 | head[1] & 0xFF);
        // The stream is opened a second time because the first one has already given up its first
        // two bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(share.getData())) {
            Bitmap saved = BitmapFactory.decodeStream(in);
            assertEquals(320, saved.getWidth());
            assertFalse(red(saved.getPixel(160, 120)));
        }
    }

    @Test
    public void aFailedWriteIsReportedAndTheScreenStays() throws Exception {
        // Registering FullMediaStore under MediaStore.AUTHORITY sends every MediaStore call the
        // app makes in this test to it, in place of Robolectric's working store.
        Robolectric.setupContentProvider(FullMediaStore.class, MediaStore.AUTHORITY);
        CutPhotoActivity activity = erasedCutScreen();
        clickSave(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> activity.getString(R.string.saving_failed).equals(snackbarText(activity)));
        // After the failure the screen must stay open and start nothing, so the user can try
        // again.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storageAnswerForSavingSavesOrLeaves() throws Exception {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        CutPhotoActivity granted = erasedCutScreen();
        // A granted answer to request 1001 saves straight away, without the dialog, and ends on
        // the share screen just as Yes does.
        granted.onRequestPermissionsResult(1001, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        idleUntil(granted::isFinishing);
        assertEquals(ShareActivity.class.getName(), shadowOf(granted).getNextStartedActivity().getComponent().getClassName());

        CutPhotoActivity denied = erasedCutScreen();
        denied.onRequestPermissionsResult(1001, storage, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial finishes the screen at once, before the looper runs. The snackbar and its
        // settings action are checked only after that.
        assertTrue(denied.isFinishing());
        idleUntil(() -> denied.getString(R.string.permissions_not_granted_read).equals(snackbarText(denied)));
        assertSnackbarOpensAppSettings(denied);
    }

    @Test
    public void shareScreenShowsTheSavedImageAndSharesIt() throws Exception {
        AppTestSupport.restartImageLoader();
        android.content.Context context = RuntimeEnvironment.getApplication();
        // A row in Robolectric's MediaStore is filled with a 64 × 48 blue JPEG, so ShareActivity
        // has a real image to decode.
        Uri saved = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (OutputStream out = context.getContentResolver().openOutputStream(saved)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class,
                new Intent(context, ShareActivity.class).setData(saved)).setup().get();
        ImageView image = activity.findViewById(R.id.iv_saved_image);
        // The image view is filled asynchronously, so the test waits until its bitmap has the
        // 64-pixel width of the saved picture.
        idleUntil(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 64);
        assertFalse(red(((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(32, 24)));

        // Share must wrap an ACTION_SEND in a chooser. That intent carries the row Uri as
        // EXTRA_STREAM and the read-grant flag, so the chosen app may open a content Uri it has no
        // permission of its own for.
        activity.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals(saved, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void upAndBackLeaveTheCutScreen() throws Exception {
        CutPhotoActivity up = openCutScreen(photo("up.png", 400, 300, Color.BLUE));
        // Both the Up arrow and Back must finish the cut screen, even when nothing has been
        // erased.
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());
        CutPhotoActivity back = openCutScreen(photo("back.png", 400, 300, Color.BLUE));
        back.onBackPressed();
        assertTrue(back.isFinishing());
    }
}
