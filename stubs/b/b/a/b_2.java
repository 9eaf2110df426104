/*
 * Stand-in for the maker's banner ad SDK (its shipped, shortened name), which no package registry
 * serves: the banner container stays empty.
 */
package b.b.a;

import android.app.Activity;
import android.widget.FrameLayout;

public class b_2 {

    /** Would load a banner ad of the given kind into the container. */
    public static void b(Activity activity, FrameLayout container, int kind) {
    }
}
