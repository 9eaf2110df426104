/*
 * Stand-in for the maker's rating prompt SDK, which no package registry serves: no prompt is
 * shown.
 */
package app.feedback;

import android.app.Activity;

public class RatingPrompt {

    /** Would show the rating prompt when the maker's rules allow it. */
    public static void show(Activity activity, int mode) {
    }
}
