/*
 * Dismisses a permission rationale dialog and asks again for the permission tied to its request
 * code: 17 for storage, 18 for camera, 20 for audio. Any other code only dismisses the dialog.
 */
package app.camera;

import android.app.Activity;
import android.content.DialogInterface;

import app.compat.PermissionCompat;

public final class PermissionRequestListener implements DialogInterface.OnClickListener {
    public final int requestCode;
    public final Activity activity;

    public PermissionRequestListener(PermissionDialogHelper helper, int requestCode, Activity activity) {
        this.requestCode = requestCode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Activity activity = this.activity;
        switch (this.requestCode) {
            case 17:
                // Storage goes through the helper, so the permission set follows the Android
                // version.
                PermissionDialogHelper.requestStoragePermission(activity);
                break;
            case 18:
                PermissionCompat.requestPermissions(activity, new String[]{"android.permission.CAMERA"}, 18);
                break;
            case 20:
                PermissionCompat.requestPermissions(activity, new String[]{"android.permission.RECORD_AUDIO"}, 20);
                break;
        }
    }
}
