/*
 * Stand-in for the maker's interstitial ad SDK, which no package registry serves: no ad ever
 * loads, so isLoaded answers false and show() shows nothing.
 */
package lib.ads.core;

import android.app.Application;

public class AdHelper {

    public static boolean isLoaded(Application application) {
        return false;
    }

    public static void show() {
    }
}
