/*
 * Handles a dialog button for three kinds of dialog, picking the behaviour by action and casting
 * target to the object that action needs. Action 0 opens this app's system settings page for a
 * PermissionDialogHelper and clears its dialogShown flag. Action 1 stops the camera preview,
 * finishes the activity and ends the process. Any other action asks for an in-app review for a
 * VhsCam. That request yields a Task that has already failed when the client has no service, or
 * one that a TaskSource completes after a bind request is posted to the service handler. Either
 * way, an EventStoreTask listener gets the outcome.
 */
package app.camera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.activity.Task;
import androidx.emoji2.text.PlayCoreLogger;

import app.browser.EventStoreTask;

import binding.BindRequest;
import binding.ServiceBinder;

import com.google.android.gms.common.api.Status;
import com.evlenex.vhscommon.Sview;
import com.evlenex.vhscommon.VhsCam;

import errors.StatusException;

import review.ReviewClient;
import review.ReviewRequestTask;

import reviewmodel.ReviewErrors;

import tasks.TaskSource;

import java.util.HashMap;
import java.util.Locale;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object target;

    public DialogClickListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.action) {
            case 0: {
                dialog.dismiss();
                PermissionDialogHelper helper = (PermissionDialogHelper) this.target;
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                VhsCam camera = helper.camera;
                // The package-scheme URI picks this app's details page in system settings.
                intent.setData(Uri.fromParts("package", camera.getPackageName(), null));
                camera.startActivity(intent);
                // Undoes the flag that showAlert set before showing the dialog.
                helper.dialogShown = false;
                break;
            }
            case 1: {
                dialog.dismiss();
                Sview view = (Sview) this.target;
                CameraController controller = view.cameraController;
                if (controller != null) {
                    controller.stopPreview();
                }
                view.activity.finish();
                // Status 1 ends the process right after finish() is requested.
                System.exit(1);
                break;
            }
            default: {
                dialog.dismiss();
                VhsCam host = (VhsCam) this.target;
                Context appContext = host.getApplicationContext();
                // Falls back to the activity itself when no application context is returned.
                if (appContext == null) {
                    appContext = host;
                }
                ReviewClient manager = new ReviewClient(appContext);
                ConfigHolder holder = new ConfigHolder(manager, 14, new android.os.Handler(android.os.Looper.getMainLooper()));
                ReviewClient reviewManager = (ReviewClient) holder.first;
                String packageName = reviewManager.packageName;
                PlayCoreLogger logger = ReviewClient.logger;
                logger.info("requestInAppReview (%s)", packageName);
                Task task;
                // A null service means no review service can be bound, so the task fails at once
                // instead of a request being posted.
                if (reviewManager.service == null) {
                    // No usable Play Store: complete the task with an error status
                    Object[] args = new Object[0];
                    if (Log.isLoggable("PlayCore", Log.ERROR)) {
                        Log.e("PlayCore", PlayCoreLogger.format(logger.tag,
                                "Play Store app is either not installed or not the official version", args));
                    }
                    Locale locale = Locale.getDefault();
                    Integer minusOne = -1;
                    HashMap map = ReviewErrors.messages;
                    Integer key = -1;
                    // Code -1 is looked up in both the message and anchor tables. When it is
                    // absent, the message part is empty, which gives "Review Error(-1): ".
                    String errorMsg = map.containsKey(key)
                            ? (String) map.get(key)
                            + " (https://developer.android.com/reference/com/google/android/play/core/review/model/ReviewErrorCode.html#"
                            + (String) ReviewErrors.anchors.get(key) + ")"
                            : "";
                    String formatted = String.format(locale, "Review Error(%d): %s", minusOne, errorMsg);
                    Status status = new Status(-1, formatted, null, null);
                    StatusException reviewInfo = new StatusException(status);
                    task = new Task();
                    // The completion fields are written under the task lock, and listeners are
                    // flushed only after the lock is released.
                    synchronized (task.lock) {
                        task.checkNotCompleted();
                        task.completed = true;
                        task.exception = reviewInfo;
                    }
                    task.listeners.flush(task);
                } else {
                    TaskSource taskCompletionSource = new TaskSource();
                    ServiceBinder client = reviewManager.service;
                    ReviewRequestTask listener = new ReviewRequestTask(reviewManager, taskCompletionSource, taskCompletionSource);
                    // The bind request runs on the service's own handler, and the returned task
                    // completes when the review request finishes.
                    client.handler().post(new BindRequest(client, taskCompletionSource, taskCompletionSource, listener));
                    task = taskCompletionSource.task;
                }
                // Registered on whichever task was produced, so one listener handles both the
                // immediate failure and the later result.
                task.addListener(new EventStoreTask(holder, 0, host));
                break;
            }
        }
    }
}
