/*
 * Lets the user trace an area on a photo, fills that area by inpainting, and saves the result
 * before handing it to the share screen. onCreate reads the photo URI from the intent and loads a
 * screen-sized bitmap in the background. The loaded bitmap goes into CutPhotoView, which then
 * reports touches and the finished area back here. onAreaSelected shrinks the view's mask and
 * starts an Inpainter, whose onInpainted callback sets hasErased. The save menu checks that flag
 * and the task's busy state, asks for storage permission below Q, and runs SaveBitmapTask, whose
 * onImageSaved opens ShareActivity and finishes this screen.
 */
package com.km.inpainteraser.cut;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.km.inpainteraser.HelpDialog;
import com.km.inpainteraser.R;
import com.km.inpainteraser.ShareActivity;
import com.km.inpainteraser.callback.Callback;
import com.km.inpainteraser.fragment.InstructionFragment;
import com.km.inpainteraser.gradient.Inpainter;
import com.km.inpainteraser.ui.PreferenceHelper;
import com.km.inpainteraser.ui.ProcessDialog;
import com.km.inpainteraser.ui.SettingsOpener;
import com.km.inpainteraser.util.BitmapUtils;
import com.km.inpainteraser.util.SaveBitmapTask;

import java.util.List;

import lib.ads.core.AdHelper;
import app.feedback.PromptPreferences;

/**
 * Acts as the listener for the view's touches and area selection, the help dialog's Callback, the
 * inpainting result and the save result, so every stage of the flow returns through this class.
 */
public class CutPhotoActivity extends AppCompatActivity implements Callback,
        CutTouchListener,
        CutPhotoView.OnAreaSelectedListener,
        SaveBitmapTask.OnSavedListener,
        Inpainter.ResultListener {

    private CutPhotoView cutView;
    private Toolbar toolbar;
    /**
     * The true default is always overwritten in onCreate from the first-time-cut preference.
     */
    private boolean showHelpOnStart = true;
    private InstructionFragment infoFragment;
    private Uri photoUri;
    private Button fabButton;
    private ProcessDialog progressDialog;
    private Bitmap firstBitmap;
    private Bitmap secondBitmap;
    private Inpainter inpaintTask;
    /**
     * Stays false until the first onInpainted call, and saving is refused while it is false.
     */
    private boolean hasErased;
    /**
     * Only one save runs at a time; saveErasedPhoto and onDestroy cancel any earlier task held
     * here.
     */
    private SaveBitmapTask saveTask;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantRes) {
        super.onRequestPermissionsResult(requestCode, permissions, grantRes);

        switch (requestCode) {

            case 121:

                // An empty result array, as when the request is interrupted, counts as a denial,
                // the same as an explicit refusal.
                if (grantRes.length <= 0 || grantRes[0] != PackageManager.PERMISSION_GRANTED) {

                    @SuppressLint("ShowToast")
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.cut_photo_activity_parent), R.string.permissions_not_granted_read, Snackbar.LENGTH_INDEFINITE);

                    snackbar.setAction(R.string.goToPermissionSetting, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SettingsOpener.openSettings(CutPhotoActivity.this);
                        }
                    });

                    snackbar.show();
                    finish();

                }
                break;

            case 1001:
                // A grant here finishes the flow started by the save dialog, so saving resumes
                // without the user tapping save again.
                if (grantRes.length > 0 && grantRes[0] == PackageManager.PERMISSION_GRANTED) {
                    saveErasedPhoto();
                } else {
                    @SuppressLint("ShowToast")
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.cut_photo_activity_parent), R.string.permissions_not_granted_read, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(R.string.goToPermissionSetting, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SettingsOpener.openSettings(CutPhotoActivity.this);
                        }
                    });

                    snackbar.show();
                    finish();

                }
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut_photo);

        // onFinished, the Callback method invoked for the help dialog, stores false so the dialog
        // is not shown automatically next time.
        showHelpOnStart = PreferenceHelper.isFirstTimeCut(this);

        Intent intent = getIntent();
        if (intent != null) {
            photoUri = intent.getData();
        }

        initViews();

        infoFragment = InstructionFragment.newInstance();

        updateInfoFragment(1);

        if (PreferenceHelper.isScreenHintsEnabled(CutPhotoActivity.this)) {
            // The hint fragment is added only when screen hints are enabled, so updateInfoFragment
            // and the close button must tolerate it never being added.
            addFragment(R.id.ll_cut_info, infoFragment, null, R.anim.paste_cut_list_slide_in_from_left,
                    R.anim.paste_cut_list_slide_out_to_right);
        }
        // Loading is asynchronous, and the view's touch and action listeners are attached only
        // once it succeeds, so earlier touches do not reach this activity.
        loadPhoto(photoUri);

        if (showHelpOnStart) {
            showHelpDialog();
        }
        if (AdHelper.isLoaded(getApplication())) {
            AdHelper.show();
        }
    }

    /**
     * Adding a fragment that is already added makes FragmentManager throw an
     * IllegalStateException, so an added fragment is skipped.
     */
    private void addFragment(int resId, Fragment fragment, String tag,
                             int anim1, int anim2) {

        if (!fragment.isAdded()) {
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            transaction.setCustomAnimations(anim1, anim2);
            transaction.add(resId, fragment, tag);
            transaction.commit();
        }
    }

    /**
     * setAlpha exists only from HONEYCOMB on, so older devices get no visual dimming. The fab
     * still stops reacting to clicks on every version.
     */
    private void dimButton() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            fabButton.setAlpha(0.5f);
        }
        fabButton.setClickable(false);
    }

    private Bitmap getMaskBitmap() {
        return cutView.getViewSizeMaskImage();
    }

    private void initViews() {
        cutView = findViewById(R.id.sticker);

        // true is the mode used while the user traces. onAreaSelected switches it to false while
        // inpainting runs, and onInpainted switches it back.
        cutView.setMode(true);
        cutView.applyStrokeStyle();
        fabButton = findViewById(R.id.fab_button_cut);
        // The fab starts disabled and is enabled only by onTouchUp, so the user must draw before
        // completing a selection.
        dimButton();
        setupToolbar();

    }

    private void loadPhoto(final Uri uri) {
        // The task reads the photoUri field rather than its uris argument; both hold the same
        // value because loadPhoto is called with photoUri.
        AsyncTask<Uri, Integer, Bitmap> loadBitmapTask = new AsyncTask<Uri, Integer, Bitmap>() {
            @Override
            protected void onPreExecute() {
                progressDialog = new ProcessDialog(CutPhotoActivity.this);
            }

            @Override
            protected Bitmap doInBackground(Uri... uris) {
                Bitmap retBitmap = null;
                try {
                    // The display size caps the decoded bitmap, so for example a 1080x2340 screen
                    // bounds the photo to about that many pixels instead of the camera's full
                    // resolution.
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    int maxWidth = displayMetrics.widthPixels;
                    int maxHeight = displayMetrics.heightPixels;
                    retBitmap = BitmapUtils.loadScaledBitmap(CutPhotoActivity.this, photoUri, maxWidth, maxHeight);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return retBitmap;
            }


            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Clearing the field after dismissing prevents a second dismiss of the same
                // dialog.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (bitmap != null) {
                    cutView.setSourceBitmap(bitmap);
                    cutView.invalidate();
                    cutView.setOnCutTouchListener(CutPhotoActivity.this);
                    cutView.setOnActionListener(CutPhotoActivity.this);

                } else {
                    Toast.makeText(CutPhotoActivity.this, getString(R.string.msg_unable_to_load_photo), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        };

        loadBitmapTask.execute(uri);

    }

    /**
     * Below HONEYCOMB, or when permission is already held, the request is skipped and only code
     * 1001 proceeds straight to saving. Any other code does nothing in that case.
     */
    private void checkStoragePermission(final int permissionCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // When a rationale is due, the permission is requested only after the user taps
                // the snackbar action. The result still arrives in onRequestPermissionsResult
                // under the same code.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    //show snackbar and request
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.cut_photo_activity_parent), R.string.permission_rationale_write, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(R.string.done, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request the permission
                            ActivityCompat.requestPermissions(CutPhotoActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionCode);
                        }
                    });
                    snackbar.show();

                } else {


                    // Request the permission. The result will be received in onRequestPermissionResult().
                    ActivityCompat.requestPermissions(CutPhotoActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            permissionCode);


                }
            } else {
                if (permissionCode == 1001) {
                    saveErasedPhoto();
                }

            }
        } else {
            if (permissionCode == 1001) {
                saveErasedPhoto();
            }

        }


    }

    private void removeFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.remove(fragment);
        transaction.commit();
    }

    private void removeFragmentAnimated(Fragment fragment, int anim1, int anim2) {
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.setCustomAnimations(anim1, anim2);
        transaction.remove(fragment);
        transaction.commit();
    }

    private void showFragment(int resId, Fragment fragment, boolean addToStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.replace(resId, fragment);
        if (addToStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    private void saveErasedPhoto() {
        // Saving needs a started inpaint task that has finished and at least one completed erase.
        // A busy task takes priority in the message, and an unfinished erase shows the second
        // message.
        if (inpaintTask == null || inpaintTask.isBusy() || !hasErased) {
            if (inpaintTask != null && inpaintTask.isBusy()) {
                Snackbar.make(findViewById(R.id.cut_photo_activity_parent), R.string.msg_let_inpaint_complete, Snackbar.LENGTH_SHORT).show();
            } else if (!hasErased) {
                Snackbar.make(findViewById(R.id.cut_photo_activity_parent), R.string.msg_pls_easy_erase_once, Snackbar.LENGTH_SHORT).show();

            }
            return;
        }

        // An earlier save still pending is cancelled so two tasks do not race to open
        // ShareActivity.
        if ((saveTask != null) && (!saveTask.isCancelled())) {
            saveTask.cancel(true);
        }
        // The view's current bitmap, the inpainted result, is saved. The task reports back through
        // onImageSaved.
        saveTask = new SaveBitmapTask(CutPhotoActivity.this, cutView.getBitmap(), this);
        saveTask.execute();

    }

    private void updateInfoFragment(int type) {

        if (PreferenceHelper.isScreenHintsEnabled(CutPhotoActivity.this)) {

            // setHintForMode is called only on a fragment that is attached and shown, since the
            // fragment may have been closed or never added.
            if (infoFragment.isAdded() && infoFragment.isVisible()) {
                infoFragment.setHintForMode(type);
            }

        }
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

    }

    private void showHelpDialog() {
        final HelpDialog dialog = new HelpDialog(this, this);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // The current window attributes are copied before showing, then the width override is
        // applied after show(), so the dialog spans the screen width and keeps its other settings.
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // requestWindowFeature must come before the dialog's content is created, so it precedes
        // show().
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the help dialog can only be closed through its own controls.
        dialog.setCancelable(false);
        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);
    }

    private void showSaveDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setTitle(R.string.save_dialog_title);
        builder.setMessage(getString(R.string.are_you_finished));
        // The user must answer yes or no; tapping outside does not close the save dialog.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


                // From Q on, WRITE_EXTERNAL_STORAGE is not requested and saving starts at once.
                // Below Q, code 1001 routes a grant back through onRequestPermissionsResult into
                // saveErasedPhoto.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveErasedPhoto();

                } else {
                    checkStoragePermission(1001);
                }


                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Mirrors dimButton: it restores full opacity where setAlpha exists and makes the fab
     * clickable again.
     */
    public void enableButton() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            fabButton.setAlpha(1f);
        }
        fabButton.setClickable(true);
    }

    @Override
    public void onFinished() {
        // Runs as the Callback of the help dialog built in showHelpDialog and turns off the
        // first-time help for later launches.
        PreferenceHelper.setFirstTimeCut(this, false);
    }

    @Override
    public void onImageSaved(Uri uri) {
        // The saved image's URI is passed as intent data to ShareActivity.
        Intent shareIntent = new Intent(this, ShareActivity.class);
        shareIntent.setData(uri);
        startActivity(shareIntent);
        // Sets the feedback prompt flag once, on the first successful save.
        if (!PromptPreferences.hasPastedText(this)) {
            PromptPreferences.setPasted(this, true);
        }
        // Finishing means that pressing back from the share screen does not return to this editor.
        finish();
    }

    @Override
    public void onTouchUp() {
        enableButton();
    }

    @Override
    public void onInpainted(Bitmap inpainted) {
        // Setting this is what unlocks saving in saveErasedPhoto and onOptionsItemSelected.
        hasErased = true;
        // Returning to tracing mode lets the user draw again to refine the result, as the new hint
        // message suggests.
        cutView.setMode(true);
        fabButton.setVisibility(View.VISIBLE);
        // The fab reappears dimmed and becomes clickable only after the next touch up.
        dimButton();
        // The old hint fragment is removed and replaced by one carrying the redraw message. The
        // new one is shown only when hints are enabled.
        removeFragment(infoFragment);
        infoFragment = InstructionFragment.newInstanceWithMessage(getString(R.string.draw_again_to_improve));
        if (PreferenceHelper.isScreenHintsEnabled(CutPhotoActivity.this)) {

            // replace is used so the container never holds two hint fragments, and false keeps
            // this change off the back stack.
            showFragment(R.id.ll_cut_info, infoFragment, false);
        }
        if (AdHelper.isLoaded(getApplication())) {
            AdHelper.show();
        }
    }

    @Override
    public void onAreaSelected(RectF cropRect, Path path, List<Point> points) {
        //create new Path from the traced boundary points
        Path strokePath = new Path();

        //create all points for cut path boundary using quadTo
        for (int i = 0; i < points.size(); i++) {
            if (i == 0) {
                strokePath.moveTo(points.get(i).x, points.get(i).y);
            } else if (i == (points.size() - 1)) {
                strokePath.lineTo(points.get(i - 1).x, points.get(i - 1).y);
            } else {
                strokePath.quadTo(points.get(i - 1).x, points.get(i - 1).y, (points.get(i).x + points.get(i - 1).x) / 2,
                        (points.get(i).y + points.get(i - 1).y) / 2);
            }

        }

        // The mask has the view's size, not the photo's, so the scaling below is relative to the
        // view.
        Bitmap mask = getMaskBitmap();

        // Each side is cut to a quarter with integer division and no filtering, for example
        // 1080x1920 becomes 270x480. A mask under 4 pixels in either dimension gives a zero size,
        // which makes createScaledBitmap throw.
        Bitmap srcScaled = Bitmap.createScaledBitmap(mask, mask.getWidth() / 4, mask.getHeight() / 4, false);

        // Each selection creates a new Inpainter and replaces the previous reference, and
        // saveErasedPhoto checks the busy state of this newest task only.
        inpaintTask = new Inpainter(cutView, getSupportActionBar(), this);
        inpaintTask.startInpaint(srcScaled);
        cutView.setSourceBitmap(srcScaled);

        // Mode false stops tracing while inpainting runs. The fab stays hidden until onInpainted
        // shows it again.
        cutView.setMode(false);
        cutView.clearSelection();
        toolbar.setTitle(R.string.process_msg);
        fabButton.setVisibility(View.INVISIBLE);
    }


    @Override
    public void onBackPressed() {
        if (AdHelper.isLoaded(getApplication())) {
            AdHelper.show();
        }
        super.onBackPressed();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_close_info:

                if (infoFragment != null && infoFragment.isVisible()) {
                    // Removal happens only while the fragment is visible, so a fragment already
                    // closed or never added is not removed twice.
                    removeFragmentAnimated(infoFragment, R.anim.paste_cut_list_slide_in_from_left, R.anim.paste_cut_list_slide_out_to_right);
                }
                break;
            case R.id.fab_button_cut:

                // This is the fab's action; it only works after onTouchUp has made the button
                // clickable.
                cutView.completeSelection();

                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_inpaint_screen, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // The view's bitmaps are recycled only when an inpaint was started, and the task is
        // cancelled first so it does not draw into recycled bitmaps.
        if (inpaintTask != null && cutView != null) {
            inpaintTask.cancelTask();
            cutView.recycleBitmaps();
        }
        if (firstBitmap != null) {
            firstBitmap.recycle();
            firstBitmap = null;

        }

        if (secondBitmap != null) {
            secondBitmap.recycle();
            secondBitmap = null;
        }
        // A pending save is asked to stop so it does not report to a destroyed activity.
        if ((saveTask != null) && (!saveTask.isCancelled())) {
            saveTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {

            // Same preconditions as saveErasedPhoto. When they fail the user gets a snackbar and the
            // save dialog is not opened.
            if (inpaintTask == null || inpaintTask.isBusy() || !hasErased) {
                if (inpaintTask != null && inpaintTask.isBusy()) {
                    Snackbar.make(findViewById(R.id.cut_photo_activity_parent), R.string.msg_let_inpaint_complete, Snackbar.LENGTH_SHORT).show();
                } else if (!hasErased) {
                    Snackbar.make(findViewById(R.id.cut_photo_activity_parent), R.string.msg_pls_easy_erase_once, Snackbar.LENGTH_SHORT).show();

                }
                return super.onOptionsItemSelected(item);
            }
            showSaveDialog();

        } else if (id == R.id.action_help) {
            showHelpDialog();
        } else if (id == android.R.id.home) {
            // Home behaves like leaving the editor. An ad is shown if one is loaded, after
            // finish() is requested.
            finish();
            if (AdHelper.isLoaded(getApplication())) {
                AdHelper.show();
            }
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any partly traced selection is dropped whenever the screen returns to the foreground,
        // including the first start.
        cutView.clearSelection();

    }

    @Override
    public void onTouchDown() {
        // Paired with onTouchUp, this keeps the fab disabled while a finger is down, so a
        // selection cannot be completed mid-stroke.
        dimButton();
    }
}
