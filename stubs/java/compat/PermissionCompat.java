// Stand-in for androidx.core ActivityCompat permission calls, handed to the platform.
package compat;

import android.app.Activity;

public final class PermissionCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
