/*
 * Reads and writes app settings in a private SharedPreferences file named by the app_name string
 * resource, opening that file anew in each method. Unset keys fall back to the defaults passed to
 * each getter.
 */
package com.km.inpainteraser.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.km.inpainteraser.R;

public class PreferenceHelper {

    public static int getLineBgColor(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        // Returns -1 when no line color has been stored.
        return pref.getInt("setBGColorLine", -1);
    }

    public static void setFirstTimeCut(Context context, boolean isFirstTime) {
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("is_user_first_time_cut", isFirstTime);
        // commit writes to storage synchronously before returning, so a read that follows sees the
        // new value.
        editor.commit();
    }

    public static boolean isFirstTimeCut(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install counts as first time until false is stored through
        // setFirstTimeCut.
        return pref.getBoolean("is_user_first_time_cut", true);
    }

    public static boolean getKeyProvider(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        return pref.getBoolean("key_provider", false);
    }

    public static void setKeyProvider(Context context, boolean keyProvider) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).edit();
        editor.putBoolean("key_provider", keyProvider);
        editor.commit();
    }

    public static boolean isCutMagnifyEnabled(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        // Both this key and the hints key contain spaces and default to enabled.
        return pref.getBoolean("cut magnify enable", true);
    }

    public static boolean isScreenHintsEnabled(Context context) {

        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        return pref.getBoolean("advance selector_btn_screen_hints enable", true);
    }
}
