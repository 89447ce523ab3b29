/*
 * Runnable for a RecordingHandler owner. Action 0 finishes startup: it dismisses a showing
 * progress dialog, shows the controls unless an import is running, removes the splash view, and
 * sets showProgress. On first launch it also shows the tutorial at its current image and stores an
 * onFinished action. Any other action toggles recording.
 */
package app.browser;

import android.view.View;
import android.widget.ImageView;

import app.camera.AnimationState;
import app.camera.ClickableResetRunnable;

import com.evlenex.vhscommon.Sview;

public final class SviewTaskRunnable implements Runnable {
    public final int action;
    public final RecordingHandler owner;

    public SviewTaskRunnable(RecordingHandler owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        Sview view;
        switch (action) {
            case 0:
                Sview.rxGetSettingState(3);
                view = owner.view;
                if (view.activity.progressDialog != null && view.activity.progressDialog.isShowing()) {
                    view.activity.progressDialog.dismiss();
                }

                if (owner.view.importer == null) {
                    owner.view.setControlsVisible(true);
                }

                view = owner.view;
                if (view.activity.splashView != null) {
                    view.activity.rootLayout.removeView(view.activity.splashView);
                    view.activity.splashView = null;
                }

                owner.view.activity.showProgress = true;
                if (owner.view.firstLaunch) {
                    AnimationState tutorial = owner.view.activity.tutorial;
                    ImageView[] images = tutorial.images;
                    tutorial.running = true;
                    View container = tutorial.container;
                    // The container stays unclickable until the ClickableResetRunnable posted
                    // below runs, 3000 ms later on the tutorial handler.
                    container.setClickable(false);

                    int index;
                    // Every tutorial image is hidden, and then only the image at
                    // tutorial.index is shown and raised.
                    for (index = 0; index < tutorial.count; ++index) {
                        images[index].setVisibility(View.INVISIBLE);
                        images[index].setImageAlpha(255);
                    }

                    images[tutorial.index].setVisibility(View.VISIBLE);
                    images[tutorial.index].setImageAlpha(255);
                    images[tutorial.index].bringToFront();
                    // The container is added to the host as content view only after the images are
                    // set, so it appears with just the current image visible.
                    tutorial.host.addContentView(container, tutorial.layoutParams);
                    tutorial.handler.postDelayed(new ClickableResetRunnable(tutorial, 1), 3000L);
                    // PostedAction code 5 with this runnable is stored as tutorial.onFinished, for
                    // the tutorial code to run later.
                    owner.view.activity.tutorial.onFinished = new androidx.activity.PostedAction(5, this);
                }
                return;
            case 1:
            default:
                owner.view.toggleRecording();
        }
    }
}
