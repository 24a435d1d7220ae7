package permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Asks for the storage access the app needs to save cards and read its albums, and sorts the
 * answer into the callback's cases. One request code serves every screen.
 */
public class PermissionHelper {
    public static final int REQUEST_CODE = 1001;

    private static String appName;

    public enum PermissionType {
        WRITE
    }

    public interface PermissionCallback {
        void onAllPermissionsGranted();

        default void onPermissionDenied() {
        }

        default void onPermissionPermanentlyDenied() {
        }

        default void onPermissionCancelled() {
        }

        /** Some, not all, of the asked permissions were granted. */
        default void onPermissionGranted(PermissionType permissionType) {
        }

        /** A denial that may be asked again, with an explanation first. */
        default void onRationaleNeeded(PermissionType permissionType) {
        }
    }

    public static void init(Activity activity, String name) {
        appName = name;
    }

    /** The storage permissions of this platform version. */
    static String[] storagePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    /**
     * Returns true when a request was launched; the answer comes to the activity's
     * onRequestPermissionsResult. False means everything is granted already.
     */
    public static boolean requestIfNeeded(Activity activity) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : storagePermissions()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) return false;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        return true;
    }

    /** Runs the action at once when storage access is granted, else asks for it. */
    public static void requestStorageAndRun(Activity activity, Runnable action) {
        if (!requestIfNeeded(activity)) {
            action.run();
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                  int[] grantResults, PermissionCallback callback) {
        if (requestCode != REQUEST_CODE) return;
        // An empty result means the request was interrupted.
        if (grantResults == null || grantResults.length == 0) {
            callback.onPermissionCancelled();
            return;
        }
        String denied = null;
        int granted = 0;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted++;
            } else if (denied == null) {
                denied = permissions[i];
            }
        }
        if (denied == null) {
            callback.onAllPermissionsGranted();
            return;
        }
        if (granted > 0) {
            callback.onPermissionGranted(PermissionType.WRITE);
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, denied)) {
            callback.onRationaleNeeded(PermissionType.WRITE);
            callback.onPermissionDenied();
        } else {
            // The system no longer shows the request: only the app's settings can grant it.
            Toast.makeText(activity, appName + ": allow storage access in Settings", Toast.LENGTH_LONG).show();
            callback.onPermissionPermanentlyDenied();
        }
    }
}
