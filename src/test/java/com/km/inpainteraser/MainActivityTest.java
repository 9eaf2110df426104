/*
 * Tests the home screen's outward behaviour: the intents it starts from the erase button, drawer
 * items and permission answers, what it passes to the cut screen, how the paste button reflects
 * stored cuts, and the launch counters kept in preferences. Intents are read back from
 * Robolectric's queue of started activities, so tests clear it between steps that would otherwise
 * see an older intent.
 */
package com.km.inpainteraser;

import static com.km.inpainteraser.AppTestSupport.drawn;
import static com.km.inpainteraser.AppTestSupport.idleUntil;
import static com.km.inpainteraser.AppTestSupport.installPicker;
import static com.km.inpainteraser.AppTestSupport.assertSnackbarOpensAppSettings;
import static com.km.inpainteraser.AppTestSupport.snackbarText;
import static com.km.inpainteraser.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.km.inpainteraser.common.StoragePaths;
import com.km.inpainteraser.cut.CutPhotoActivity;
import com.km.inpainteraser.ui.PreferenceHelper;
import com.km.inpainteraser.util.launch.VersionTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Package the home screen prefers for picking when installed.
     */
    private static final String PHOTOS = "com.google.android.apps.photos";

    private static ShadowActivity.IntentForResult clickErase(MainActivity activity) {
        activity.findViewById(R.id.btn_erase_photo).performClick();
        // The picker request the click started, or null if it started none.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Lets the drawer's slide run to its end, frame by drawn frame. */
    private static void settle(DrawerLayout drawer) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Drawing the window runs the drawer's animation frames; the final idle handles what they
        // posted.
        drawn(drawer.getRootView());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void erasePicksAnImageAndOpensItOnTheCutScreen() {
        installPicker(AppTestSupport.PICKER_PACKAGE);
        MainActivity activity = startApp();
        ShadowActivity.IntentForResult pick = clickErase(activity);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // With no preferred picker installed, the intent is left open to any app.
        assertNull(pick.intent.getPackage());
        assertEquals(200, pick.requestCode);

        Uri first = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(first));
        Intent cut = shadowOf(activity).getNextStartedActivity();
        assertEquals(CutPhotoActivity.class.getName(), cut.getComponent().getClassName());
        assertEquals(first, cut.getData());
        // The default of true makes the check fail if the iscut extra is missing.
        assertFalse(cut.getBooleanExtra("iscut", true));
        assertNull(cut.getStringExtra("licence"));

        Uri second = Uri.parse("file:///sdcard/DCIM/beach.jpg");
        shadowOf(activity).receiveResult(clickErase(activity).intent, Activity.RESULT_OK,
                new Intent().setData(second).putExtra("licence", "key-1"));
        cut = shadowOf(activity).getNextStartedActivity();
        assertEquals(second, cut.getData());
        assertEquals("key-1", cut.getStringExtra("licence"));

        pick = clickErase(activity);
        // Cleared so the missing start after the cancel is not confused with the earlier one.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void googlePhotosPicksWhenInstalledAndKeyProviderUnset() {
        PackageInfo photos = new PackageInfo();
        photos.packageName = PHOTOS;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(photos);
        installPicker(PHOTOS);
        installPicker(AppTestSupport.PICKER_PACKAGE);
        MainActivity activity = startApp();
        ShadowActivity.IntentForResult pick = clickErase(activity);
        // With it installed and able to pick, the pick is aimed at the PHOTOS package.
        assertEquals(PHOTOS, pick.intent.getPackage());
        assertEquals(200, pick.requestCode);

        PreferenceHelper.setKeyProvider(activity, true);
        // Once the key provider flag is set, the pick goes to no particular app.
        assertNull(clickErase(activity).intent.getPackage());
    }

    @Test
    public void drawerItemsAskForStorageShareTheAppAndOpenThePrivacyPolicy() {
        installPicker(AppTestSupport.PICKER_PACKAGE);
        MainActivity activity = startApp();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView navigation = activity.findViewById(R.id.nav_view);

        // Opened without animation, so the item's closing can be checked after settle.
        drawer.openDrawer(GravityCompat.START, false);
        navigation.getMenu().performIdentifierAction(R.id.iteasyerase, 0);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Without the storage permission, the item asks for WRITE_EXTERNAL_STORAGE with request
        // code 128 instead of picking.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(128, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(activity).clearNextStartedActivities();
        // Once the permission is held, the same item opens the picker at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        navigation.getMenu().performIdentifierAction(R.id.iteasyerase, 0);
        assertEquals(200, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        shadowOf(activity).clearNextStartedActivities();

        drawer.openDrawer(GravityCompat.START, false);
        navigation.getMenu().performIdentifierAction(R.id.nav_share, 0);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(activity.getString(R.string.shared_by_dexati_app)));
        // The text carries the share link for this package followed by a referrer parameter.
        assertTrue(text, text.contains(activity.getString(R.string.share_link) + "com.km.inpainteraser&referrer="));

        // Acts without reopening the drawer; only the VIEW intent for the privacy page is checked.
        navigation.getMenu().performIdentifierAction(R.id.nav_privacy_policy, 0);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://www.acmesoft.example/privacy1android.html", privacy.getDataString());
    }

    @Test
    public void permissionAnswersOpenThePickerOrReport() throws Exception {
        installPicker(AppTestSupport.PICKER_PACKAGE);
        MainActivity activity = startApp();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // 128 is the code the erase item asks with: denied starts nothing, granted opens the
        // picker with 200.
        activity.onRequestPermissionsResult(128, storage, denied);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        activity.onRequestPermissionsResult(128, storage, granted);
        assertEquals(200, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // Code 123 answers only with a snackbar; granted reports the permission available and
        // starts no picker.
        activity.onRequestPermissionsResult(123, storage, granted);
        idleUntil(() -> snackbarText(activity) != null);
        assertEquals(activity.getString(R.string.permision_available_rw), snackbarText(activity));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        activity.onRequestPermissionsResult(123, storage, denied);
        // Waits for the text itself, as the earlier snackbar may still be on screen.
        idleUntil(() -> activity.getString(R.string.permissions_not_granted_rw).equals(snackbarText(activity)));
        assertSnackbarOpensAppSettings(activity);
    }

    @Test
    public void pasteButtonIsSelectedWhileCutsAreStored() throws Exception {
        // A file inside this folder is what counts as a stored cut.
        File cuts = new File(StoragePaths.advanceCutDir);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.findViewById(R.id.btn_erase_photo).isSelected());
        assertFalse(activity.findViewById(R.id.btn_paste_photo).isSelected());

        // mkdirs returns false when the folder already exists, so either result is accepted.
        assertTrue(cuts.mkdirs() || cuts.isDirectory());
        File cut = new File(cuts, "cut1.png");
        assertTrue(cut.createNewFile());
        // The state is read again on resume, so a pause and resume pick up the new file.
        controller.pause().resume();
        assertTrue(activity.findViewById(R.id.btn_paste_photo).isSelected());

        assertTrue(cut.delete());
        controller.pause().resume();
        assertFalse(activity.findViewById(R.id.btn_paste_photo).isSelected());
    }

    @Test
    public void launchesAreCountedAndBackLeaves() {
        startApp();
        // Both launches share one set of preferences, so the counter reaches 2.
        MainActivity activity = startApp();
        SharedPreferences prefs = activity.getSharedPreferences("launch_prefs", 0);
        assertEquals(2, prefs.getInt("launchnumber", 0));
        // The first launch stores the version code; a launch after an update reports the change.
        assertEquals(1, prefs.getInt("versioncode", -1));
        // Storing 0 makes the running version code look new.
        prefs.edit().putInt("versioncode", 0).commit();
        // The first check reports the change; the second reports none, as the stored code is
        // current by then.
        assertTrue(VersionTracker.checkVersionChanged(activity));
        assertFalse(VersionTracker.checkVersionChanged(activity));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
