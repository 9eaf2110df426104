/*
 * Stand-in for the maker's feedback SDK, which no package registry serves. It keeps only the
 * "pasted" flag that the app sets after a save, stored for real in SharedPreferences.
 */
package app.feedback;

import android.content.Context;
import android.content.SharedPreferences;

public class PromptPreferences {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("feedback_prompt", Context.MODE_PRIVATE);
    }

    public static boolean hasPastedText(Context context) {
        return preferences(context).getBoolean("pasted", false);
    }

    public static void setPasted(Context context, boolean pasted) {
        preferences(context).edit().putBoolean("pasted", pasted).apply();
    }
}
