/*
 * Stand-in for the maker's rating prompt SDK (its shipped, shortened name), which no package
 * registry serves: no prompt is shown.
 */
package b.f;

import android.app.Activity;

public class c_2 {

    /** Would show the rating prompt when the maker's rules allow it. */
    public static void e(Activity activity, int mode) {
    }
}
