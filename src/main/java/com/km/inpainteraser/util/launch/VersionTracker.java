/*
 * Reports whether the app's version code differs from the one saved on an earlier launch, and
 * counts launches in a private preferences file. It reads the installed version, compares it with
 * the stored one, then stores the new version and the incremented count in one commit.
 */
package com.km.inpainteraser.util.launch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

public class VersionTracker {

    public static boolean checkVersionChanged(Context context) {
        // If the package lookup throws, -1 is compared and stored. A later launch that reads the
        // real version then sees -1 as first-run and reports no change.
        int version = -1;
        boolean changed = false;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (Throwable ignored) {
        }

        try {
            final SharedPreferences prefs = context.getSharedPreferences("launch_prefs", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editorShared = prefs.edit();

            // Version check
            final int currentVersion = version;
            final int prefsVersion = prefs.getInt("versioncode", -1);
            // A missing key reads as -1, so a first run stores the version but never reports a change.
            if (prefsVersion != currentVersion) {
                changed = prefsVersion != -1;
                editorShared.putInt("versioncode", currentVersion);
            }

            // The count starts at 0, so the first launch stores 1.
            int launchnumber = prefs.getInt("launchnumber", 0);
            launchnumber += 1;

            editorShared.putInt("launchnumber", launchnumber);

            // commit writes both keys synchronously before the method returns.
            editorShared.commit();
        } catch (Throwable ignored) {
        }

        return changed;
    }
}
