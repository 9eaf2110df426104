/*
 * Loads a picture from a content URI as a bitmap that is reduced in size and turned upright.
 * loadScaledBitmap copies the stream to a cache file, measures the image there and picks a sample
 * size with calculateInSampleSize. It then decodes a second stream from the same URI and passes
 * the result and the file path to correctOrientation, which rotates by the EXIF orientation tag. A
 * URI that cannot be found, or running out of memory, yields null.
 */
package com.km.inpainteraser.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import com.km.inpainteraser.ui.PreferenceHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtils {
    /**
     * Expects options filled by a bounds-only decode. It starts from the shorter side divided by
     * its requested size, rounded, then raises the value until the sampled pixels are at most
     * twice the requested area. For example, 4000x3000 for 1000x1000 gives 3, since 12,000,000 / 9
     * is under 2,000,000; an 8000x1000 panorama starts at 1 and ends at 2.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {

            // Ratio of the shorter side to its requested size
            final int heightRatio;
            if (width > height) {
                heightRatio = Math.round((float) height / (float) reqHeight);
            } else {
                heightRatio = Math.round((float) width / (float) reqWidth);
            }
            inSampleSize = heightRatio;
            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into memory. So we need to
            // increase the sample size again.
            final float totalPixels = width * height;
            // Anything more than 2x the requested pixels we'll sample down further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;
            // A first guess rounded to 0 (height 400 for a request of 1000) divides by 0 here and
            // gives infinity, so the loop lifts the value to at least 1.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }


    /**
     * The cache file name is fixed, so each call overwrites the previous copy.
     */
    public static Bitmap loadScaledBitmap(Context context, Uri selectedImage, int reqWidth, int reqHeight) {
        InputStream imageStream = null;
        Bitmap bitmap = null;
        try {


            imageStream = context.getContentResolver().openInputStream(selectedImage);

            // Copy the image to a cache file so its EXIF data can be read
            File file = new File(context.getCacheDir(), "tempfile.tmp");
            OutputStream output = new FileOutputStream(file);
            byte buffer[] = new byte[1024];
            int size;
            try {

                while ((size = imageStream.read(buffer)) != -1) {
                    output.write(buffer, 0, size);
                }

                ExifInterface exif=new ExifInterface(file.getAbsolutePath());
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
            } catch (SecurityException e) {
                e.printStackTrace();
                // Google Photos
                if (selectedImage.toString().contains("com.google.android.apps.photos")) {
                    // After a SecurityException, loading still continues and decodes whatever
                    // reached the cache file.
                    PreferenceHelper.setKeyProvider(context, true);

                }
            }  catch (IOException e) {
                Log.e("path", String.valueOf(e));
                e.printStackTrace();
            } catch (IllegalArgumentException e){
                e.printStackTrace();
            }finally {
                try{
                    output.close();
                    imageStream.close();
                } catch (IOException e){
                    e.printStackTrace();
                }
            }


            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // Only outWidth and outHeight are filled; no pixels are decoded and null is returned.
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), o);

            // Bitmap resize options
            BitmapFactory.Options option = new BitmapFactory.Options();
            if (o.outHeight > reqHeight || o.outWidth > reqWidth) {
                option.inSampleSize = calculateInSampleSize(o, reqWidth, reqHeight);
            }
            // A new stream is needed because the first one was read to its end and closed.
            imageStream = context.getContentResolver().openInputStream(selectedImage);
            bitmap = BitmapFactory.decodeStream(imageStream, null, option);

            return correctOrientation(bitmap, file.getAbsolutePath());
        } catch (FileNotFoundException e) {
            return null;
        } catch (OutOfMemoryError e) {
            // bitmap is non-null here only if decoding finished and the error came later, as in
            // correctOrientation, which catches Exception but not Error.
            if (bitmap != null) {
                bitmap.recycle();
            }
            System.gc();
            return null;
        } finally {
            try {
                // The catch-all also absorbs closing a null stream when opening the URI failed.
                imageStream.close();
            } catch (Exception e1) {
                // ignore
            }
        }
    }

    /**
     * Takes ownership of the bitmap: after a rotation the input is recycled, and only the returned
     * bitmap is valid. Only the three pure rotations are applied; normal, flipped or missing tags
     * and any Exception return the input unchanged. A 90 or 270 degree turn swaps the sides, so
     * 400x300 becomes 300x400.
     */
    public static Bitmap correctOrientation(Bitmap bitmap, String imagePath) {
        try {
            ExifInterface ei = new ExifInterface(imagePath);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            float angle = 0;
            switch (orientation) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    {
                        angle = 90;
                        break;
                    }

                case ExifInterface.ORIENTATION_ROTATE_180:
                    {
                        angle = 180;
                        break;
                    }

                case ExifInterface.ORIENTATION_ROTATE_270:
                    {
                        angle = 270;
                        break;
                    }

                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    return bitmap;
            }
            if(angle != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(angle);
                Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmap.recycle();
                return newBitmap;
            }else return bitmap;
        } catch (Exception e) {
            // ignore
            return bitmap;
        }
    }
}
