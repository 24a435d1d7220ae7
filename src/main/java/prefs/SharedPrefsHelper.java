package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own preferences file, shared by the consent state and the screens.
 */
public class SharedPrefsHelper {
    private static final String PREFS_NAME = "app_prefs";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
