package util;

import android.os.Build;

/**
 * Platform version checks.
 */
public class VersionUtil {

    /** Android 11 (R) and later: scoped storage, Activity.getDisplay(). */
    public static boolean isAtLeastR() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /** Android 11 (R) and later also ask the user once for a batch of media deletions. */
    public static boolean isRecentVersion() {
        return isAtLeastR();
    }
}
