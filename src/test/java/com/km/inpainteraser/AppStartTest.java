/*
 * Checks a cold start end to end: the manifest's Application is ApplicationController, its image
 * loader is ready, the home screen shows both photo buttons, and the drawn window is saved as a
 * PNG.
 */
package com.km.inpainteraser;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app as Android does: the Application from the manifest, then the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsTheAppAndDrawsTheHomeScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationController);
        AppTestSupport.restartImageLoader();
        assertTrue(ImageLoader.getInstance().isInited());

        MainActivity activity = AppTestSupport.startApp();
        // The decor view holds the whole window, action bar included, so the saved picture is the
        // full screen.
        View screen = activity.getWindow().getDecorView();
        assertTrue(activity.findViewById(R.id.btn_erase_photo).isShown());
        assertTrue(activity.findViewById(R.id.btn_paste_photo).isShown());
        // The target folder must already exist; FileOutputStream creates no folders and would
        // throw.
        try (FileOutputStream out = new FileOutputStream(new File("target", "home-screen.png"))) {
            AppTestSupport.drawn(screen).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
