/*
 * Stand-in for the maker's ad SDK, which no package registry serves: no interstitial ever loads,
 * so isLoaded answers false and show() shows nothing, and a banner container stays empty.
 */
package lib.ads.core;

import android.app.Activity;
import android.app.Application;
import android.widget.FrameLayout;

public class AdHelper {

    /** Would start loading an interstitial ad. */
    public static void load(Application application) {
    }

    public static boolean isLoaded(Application application) {
        return false;
    }

    public static void show() {
    }

    /** Would load a banner ad of the given kind into the container. */
    public static void loadBanner(Activity activity, FrameLayout container, int kind) {
    }
}
