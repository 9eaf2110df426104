/*
 * Static helpers: one asks the PackageManager whether a package is installed, the others open this
 * app's details page in the system settings.
 */
package com.km.inpainteraser.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

public class SettingsOpener {

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra details; a missing package throws NameNotFoundException,
            // which becomes false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Permissions are granted from this app's page in the system settings.
     */
    public static void openPermissionSettings(Activity activity) {
        openSettings(activity);
    }

    /**
     * Opens this app's details page in the system settings.
     */
    public static void openSettings(Activity activity) {
        // The Uri reads package:<this package>, for example package:com.km.inpainteraser.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
