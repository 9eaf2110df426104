/*
 * Writes a bitmap as a JPEG into the shared gallery on a background thread and reports the result
 * in the calling activity. onPreExecute creates a ProcessDialog and doInBackground runs
 * saveBitmap. onPostExecute then reads the saved flag and savedUri that saveBitmap set, shows a
 * snackbar and calls the listener. On Android 10 and later saveBitmap inserts a MediaStore row
 * under DCIM and writes through its URI; on older versions it writes a file into the folder from
 * findSaveDirectory and registers it. The context must be an AppCompatActivity.
 */
package com.km.inpainteraser.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.km.inpainteraser.R;
import com.km.inpainteraser.ui.ProcessDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SaveBitmapTask extends AsyncTask<Void, Void, Void> {
    private ProcessDialog progressDialog;
    private boolean saved;
    private Context context;
    private Bitmap bitmap;
    private int bitmapHeight;
    private int bitmapWidth;
    private OnSavedListener listener;
    /**
     * Holds the MediaStore item URI on Android 10 and later and a FileProvider URI otherwise; the
     * listener receives it.
     */
    private Uri savedUri;
    private File savedFile;

    public interface OnSavedListener{
        void onImageSaved(Uri uri);
    }


    /**
     * bitmap must be non-null because its size is read here. The task recycles it once saving is
     * attempted, so the caller must not draw it afterwards.
     */
    public SaveBitmapTask(Context context, Bitmap bitmap, OnSavedListener listener) {
        this.context = context;
        bitmapHeight = bitmap.getHeight();
        bitmapWidth= bitmap.getWidth();
        this.bitmap = bitmap;
        this.listener= listener;



    }

    /**
     * Returns true only once the JPEG is fully written and observers are notified. On Android 10
     * and later savedFile supplies only the display name, though the directory is still created.
     */
    private boolean saveBitmap(Bitmap bmp) {

        File f = findSaveDirectory();

        if (!f.exists()) {
            f.mkdirs();
        }
        String fileName = context.getString(R.string.app_name) + System.currentTimeMillis() + ".jpg";
        savedFile = new File(f, fileName);
        OutputStream outputStream = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, savedFile.getName());
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                contentValues.put(MediaStore.MediaColumns.ALBUM, context.getString(R.string.app_name));
                // The item goes to DCIM/<app name> whatever findSaveDirectory chose.
                String relativeLocation = Environment.DIRECTORY_DCIM + File.separator + context.getString(R.string.app_name);
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);
                Uri imageUri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);
                savedUri =imageUri;
                outputStream = resolver.openOutputStream(imageUri);



            } else {
                outputStream = new FileOutputStream(savedFile);
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.ImageColumns.DATA, savedFile.getPath());
                // The stream above has just created the file, so lastModified is its creation
                // time.
                values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, savedFile.lastModified());
                context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // A provider must be declared for the package name plus .fileprovider, or
                // getUriForFile throws.
                savedUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", savedFile);
            }


            // compress answers false, without throwing, when a write fails, as on a full storage.
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)) {
                throw new IOException("JPEG not written");
            }
            outputStream.flush();
            outputStream.close();
            // Observers are told only after the stream is closed, so they see the finished image.
            context.getContentResolver().notifyChange(savedUri, null);
            return true;

        } catch (Exception e) {
            // The stream is closed and the half-written row or file removed.
            try {
                if (outputStream != null) outputStream.close();
                if (savedUri != null) context.getContentResolver().delete(savedUri, null, null);
            } catch (Exception ignored) {
            }
            return false;
        } finally {
            if(bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
                System.gc();
            }
        }


    }

    @Override
    protected Void doInBackground(Void... voids) {
        // A zero width or height skips saving and leaves saved false, so the failure message
        // shows.
        if(bitmapWidth != 0 && bitmapHeight != 0) {
            saved = saveBitmap(bitmap);
        }
        return null;
    }

    /**
     * Prefers DCIM/Camera. Otherwise it takes the DCIM subfolder with the most entries, skipping
     * two excluded names, with ties keeping the first one listed; empty folders never win because
     * the count must exceed 0. With folders of 5 and 12 entries the one with 12 is chosen, and
     * with no candidate it falls back to the public Pictures folder.
     */
    public File findSaveDirectory() {
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File cameraDir = new File(file, "Camera");
        if (cameraDir.exists() && cameraDir.isDirectory()) {
            return cameraDir;
        } else {
            // Otherwise pick the DCIM folder holding the most files
            File dir = null;
            File[] allFiles = file.listFiles();
            if (allFiles != null && allFiles.length > 0) {
                int maxCount = 0;
                for (File child : allFiles) {
                    if (child.isDirectory()) {
                        File[] cameraFiles = child.listFiles();
                        if (cameraFiles != null && cameraFiles.length > maxCount && !child.getName().equalsIgnoreCase(".thumbnails") && !child.getName().equalsIgnoreCase("Facebook")) {
                            dir = child;
                            maxCount = cameraFiles.length;
                        }
                    }
                }
            }
            if (dir != null) {

                return dir;
            } else {
                return  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            }
        }

    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if(saved) {
            // Both messages need cut_photo_activity_parent in the activity's layout, and the
            // listener is called only on success.
            Snackbar.make(((AppCompatActivity)context).findViewById(R.id.cut_photo_activity_parent), R.string.saved_on_gallery, Snackbar.LENGTH_SHORT).show();
            if(listener != null)
                listener.onImageSaved(savedUri);

        }else {
            Snackbar.make(((AppCompatActivity)context).findViewById(R.id.cut_photo_activity_parent), R.string.saving_failed, Snackbar.LENGTH_SHORT).show();
        }

        super.onPostExecute(aVoid);
    }

    @Override
    protected void onPreExecute() {
        // Casts the context to Activity, so the task must be started with an activity context.
        progressDialog = new ProcessDialog((Activity) context);


        super.onPreExecute();
    }

}
