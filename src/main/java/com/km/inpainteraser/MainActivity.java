/*
 * Runs the home screen, which sends the user from the erase button or drawer through an optional
 * storage-permission step to the system image picker, then forwards the chosen image to
 * CutPhotoActivity. Permission requests use code 128 and picker launches use code 200;
 * onRequestPermissionsResult and onActivityResult match on these codes to continue the flow.
 * onResume recolours the two buttons from whether the AdvanceCut folder holds any files. Ads are
 * loaded in onCreate, and a back press shows a loaded ad instead of leaving.
 */
package com.km.inpainteraser;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.km.inpainteraser.common.StoragePaths;
import com.km.inpainteraser.cut.CutPhotoActivity;
import com.km.inpainteraser.ui.AnimationHelper;
import com.km.inpainteraser.ui.PreferenceHelper;
import com.km.inpainteraser.ui.SettingsOpener;
import com.km.inpainteraser.util.launch.VersionTracker;

import java.io.File;

import app.feedback.RatingPrompt;
import lib.ads.core.AdHelper;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, Animation.AnimationListener {

    /**
     * Forwarded to CutPhotoActivity as the iscut extra in onActivityResult.
     */
    private boolean isCutMode;
    FloatingActionButton eraseButton, pasteButton;
    private DrawerLayout drawerLayout;

    /**
     * Returns true when the AdvanceCut folder is missing, cannot be listed or has no entries; for
     * example a folder holding two files gives false.
     */
    private boolean isImageFolderEmpty() {
        File directory = new File(StoragePaths.advanceCutDir);
        if (directory.listFiles() != null && directory.exists()) {
            if (directory.listFiles() != null && directory.listFiles().length > 0) {

                return false;
            }
        }
        return true;
    }


    private void initButtons() {

        eraseButton = findViewById(R.id.btn_erase_photo);
        pasteButton = findViewById(R.id.btn_paste_photo);

        // Both buttons report clicks to this activity's onClick.
        eraseButton.setOnClickListener(this);
        pasteButton.setOnClickListener(this);


        // The tint colour list changes with the selected state set in updateButtonSelection.
        eraseButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.selectable_fab_colorlist_home));
        pasteButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.selectable_fab_colorlist_home));


        // This activity is the animation listener, but its callbacks do nothing.
        AnimationHelper.playAnimation(this, eraseButton, R.anim.anim_zoom_in, this);
        AnimationHelper.playAnimation(this, pasteButton, R.anim.anim_zoom_in, this);
    }

    /**
     * The erase button is always marked selected; the paste button is marked selected only when
     * the AdvanceCut folder has at least one entry.
     */
    private void updateButtonSelection() {
        eraseButton.setSelected(true);
        if (isImageFolderEmpty()) {
            pasteButton.setSelected(false);

        } else {
            pasteButton.setSelected(true);
        }
    }


    /**
     * Checks write permission and, when it is missing, requests it with the given code so
     * onRequestPermissionsResult can resume the flow; when it is already granted, only code 128
     * continues straight to the picker.
     */
    private void requestStoragePermission(final int requestCode) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale stays on screen until the user taps the action.
                Snackbar snackbar = Snackbar.make(findViewById(R.id.activity_main_parent),
                        R.string.permission_rationale_rw, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.done, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);
                    }
                });
                snackbar.show();
            } else {

                // No rationale is needed, so the system dialog is shown at once.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }


        } else {


            // Any other code does nothing once permission is already held.
            if (requestCode == 128) {
                pickImage();
            }
        }
    }

    private void shareApp() {
        Intent share = new Intent(Intent.ACTION_SEND);
        String packageName = getPackageName();
        share.setType("text/plain");
        // The referrer query is percent-encoded so its inner equals signs and ampersand stay part
        // of a single parameter value.
        String shareBody = getString(R.string.shared_by_dexati_app) + " " + getString(R.string.share_link) + packageName + "&referrer=utm_source%3Dsocialsharehome%26utm_medium%3Dgenericshare";
        share.putExtra(Intent.EXTRA_TEXT, " " + shareBody);
        startActivity(Intent.createChooser(share, getString(R.string.lbl_share_app)));
    }

    /**
     * Starts an image picker with request code 200; if no activity can handle the intent, nothing
     * happens.
     */
    private void pickImage() {
        // Use Google Photos as the picker when it is installed
        if (SettingsOpener.isAppInstalled(getApplicationContext(), "com.google.android.apps.photos") && !PreferenceHelper.getKeyProvider(this)) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setPackage("com.google.android.apps.photos");
            intent.setType("image/*");


            boolean resolved = intent.resolveActivity(this.getPackageManager()) != null;
            if (resolved) {
                startActivityForResult(intent, 200);

            }
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            boolean resolved = intent.resolveActivity(getPackageManager()) != null;
            if (resolved) {
                startActivityForResult(intent, 200);
            }


        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored.
        if (resultCode == Activity.RESULT_OK) {
            try {
                String key = null;
                if (requestCode == 200) {


                    if (data != null) {
                        // The licence extra is forwarded when present; otherwise null is sent.
                        if (data.getStringExtra("licence") != null) {
                            key = data.getStringExtra("licence");
                        }

                        Intent imageCutterIntent = new Intent();
                        imageCutterIntent.setClass(this, CutPhotoActivity.class);
                        // The picked image URI is passed on as the intent data.
                        imageCutterIntent.setData(data.getData());
                        imageCutterIntent.putExtra("iscut", this.isCutMode);
                        imageCutterIntent.putExtra("licence", key);
                        startActivity(imageCutterIntent);
                    } else {
                        // A successful result with no data intent ends here without opening the
                        // cutter.
                        setResult(Activity.RESULT_CANCELED);

                    }

                }
            } catch (Exception e) {
                // Any failure while building or starting the intent is printed and swallowed,
                // leaving the user on this screen.
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onBackPressed() {
        // When an ad is ready it is shown, and super is not called, so this press does not close
        // the activity.
        if (AdHelper.isLoaded(getApplication())) {
            AdHelper.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_erase_photo:
                // From Android 10 (Q) on, the picker opens without asking for write permission;
                // older versions go through the permission check first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    pickImage();
                } else {
                    requestStoragePermission(128);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_main_with_nav);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        AdHelper.load(getApplication());
        initButtons();
        VersionTracker.checkVersionChanged(this);
        RatingPrompt.show(this, 0);

        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // Syncing after the listener is added makes the toolbar's drawer icon match the drawer's
        // current open or closed state.
        drawerToggle.syncState();

        NavigationView drawerNavigationView = findViewById(R.id.nav_view);
        drawerNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // The tapped item is marked checked and the drawer closed before its action runs.
                menuItem.setChecked(true);
                drawerLayout.closeDrawers();
                switch (menuItem.getItemId()) {
                    case R.id.iteasyerase:
                        // Unlike the erase button, this path always goes through the permission
                        // check, whatever the Android version.
                        requestStoragePermission(128);
                        break;
                    case R.id.nav_share:
                        shareApp();
                        break;
                    case R.id.nav_privacy_policy:
                        Intent viewIntent =
                                new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://www.acmesoft.example/privacy1android.html"));
                        startActivity(viewIntent);
                        break;


                }

                // Returning true tells the navigation view the selection was handled.
                return true;
            }
        });


        FrameLayout adContainerView = findViewById(R.id.adViewBottom);
        AdHelper.loadBanner(this, adContainerView, 2);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Shows a short confirmation on grant; on denial, shows a banner that stays until the
            // user taps its action to open the app's permission settings.
            case 123:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Snackbar.make(findViewById(R.id.activity_main_parent),
                            R.string.permision_available_rw, Snackbar.LENGTH_SHORT).show();
                } else {

                    Snackbar snackbar = Snackbar.make(findViewById(R.id.activity_main_parent)
                            , R.string.permissions_not_granted_rw, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(R.string.goToPermissionSetting, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SettingsOpener.openPermissionSettings(MainActivity.this);
                        }
                    });


                    snackbar.show();
                }
                break;
            case 128:

                // On denial nothing is shown and the picker is not opened.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImage();
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    /**
     * The three animation callbacks satisfy Animation.AnimationListener and intentionally do
     * nothing.
     */
    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-evaluated on every return to this screen, so files saved while away are reflected in
        // the button state.
        updateButtonSelection();
    }
}
