/*
 * Stand-in for the maker's interstitial ad SDK (its shipped, shortened name), which no package
 * registry serves: loading asks nothing, no ad is ever loaded, so nothing is shown.
 */
package b.b.a;

import android.app.Activity;
import android.app.Application;

public class a_2 {

    /** Would start loading an interstitial ad. */
    public static void d(Application application) {
    }

    /** Whether an interstitial ad is loaded: never. */
    public static boolean e(Application application) {
        return false;
    }

    /** Would show the loaded interstitial ad. */
    public static void i(Activity activity) {
    }
}
