// Stand-in for androidx.core ContextCompat/ActivityCompat permission calls, handed to the platform.
package app.compat;

import android.app.Activity;
import android.content.Context;

/**
 * Calls the API 23 platform methods directly, without the androidx fallbacks for older releases.
 */
public final class PermissionCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
