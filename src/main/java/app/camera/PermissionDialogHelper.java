/*
 * Shows non-cancelable alert dialogs over the VhsCam activity and asks for the storage permissions
 * that suit the running Android version. The OK button of showAlert goes to DialogClickListener
 * action 0, which opens the app settings page. The OK button of showPermissionDialog goes to
 * PermissionRequestListener, which asks again for the permission that matches the request code.
 */
package app.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;

import com.evlenex.vhscommon.VhsCam;

import app.compat.PermissionCompat;

public final class PermissionDialogHelper {
    public VhsCam camera;
    public boolean dialogShown;
    public int state;

    public static void requestStoragePermission(Activity activity) {
        int sdk = Build.VERSION.SDK_INT;
        // API 33 and up asks for the media read permissions, 30 to 32 for read storage, and older
        // versions for write storage, all under request code 17.
        PermissionCompat.requestPermissions(
                activity,
                sdk >= Build.VERSION_CODES.TIRAMISU
                        ? new String[]{"android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_IMAGES"}
                        : sdk >= Build.VERSION_CODES.R
                        ? new String[]{"android.permission.READ_EXTERNAL_STORAGE"}
                        : new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                17);
    }

    public final void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.camera);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setNegativeButton("OK", new DialogClickListener(0, this));
        // Set before the dialog shows; the settings button clears it again.
        this.dialogShown = true;
        builder.create().show();
    }

    public final void showPermissionDialog(String title, String message, int requestCode, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.camera);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setNegativeButton("OK", new PermissionRequestListener(this, requestCode, activity));
        builder.create().show();
    }
}
