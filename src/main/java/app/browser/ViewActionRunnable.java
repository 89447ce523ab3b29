package app.browser;

import android.view.View;
import android.widget.RelativeLayout;

import com.evlenex.vhscamcorder.R;
import com.evlenex.vhscommon.Sview;

/**
 * Carries out one UI change chosen by action and is meant to be posted to the main thread. Unknown
 * actions just refresh the view.
 */
public final class ViewActionRunnable implements Runnable {
	public final Sview view;
	public final int action;
	public ViewActionRunnable(Sview v, int actionType) {
		action = actionType;
		view = v;
	}

	public final void run() {
		switch (action) {
		case 0: {
			view.activity.setControlsEnabled(new int[]{1, 7, 8}, false);
			view.activity.getControl(8).setBackgroundResource(R.drawable.play_256);
			view.activity.getControl(1).setLongClickable(true);
			break;
		}
		case 1: {
			Sview.setOverlayMode(view, 0);
			view.activity.setControlsEnabled(new int[]{4}, true);
			break;
		}
		case 2: {
			Sview.setOverlayMode(view, 1);
			break;
		}
		case 3: {
			view.activity.setControlsEnabled(new int[]{4}, false);
			break;
		}
		case 4: {
			view.activity.updateControls(false);
			break;
		}
		case 5: {
			view.activity.resetControls();
			break;
		}
		case 6: {
			view.editOverlay.inputManager.hideSoftInputFromWindow(view.editOverlay.container.getWindowToken(),
				0);
			Sview.moveView(view, view.editOverlay.container, 0);
			view.editOverlay.phase = -1;
			break;
		}
		// Stops the audio, worker and message threads in that order. Each join blocks until that
		// thread ends. A thread's fields are cleared only after its join succeeds, so an
		// interrupted join leaves them set.
		case 7: {
			if (view.audioHandler != null) {
				view.audioHandler.sendEmptyMessage(115);

				view.audioThread.quitSafely();
				try {
					view.audioThread.join();
					view.audioThread = null;
					view.audioHandler = null;
				} catch (InterruptedException ie) {
					ie.toString();
				}
			} if (view.workerHandler != null) {
				view.workerThread.quitSafely();
				try {
					view.workerThread.join();
					view.workerThread = null;
					view.workerHandler = null;
				} catch (InterruptedException ie) {
					ie.toString();
				}
			} if (view.messageHandler != null) {
				// Pending messages are dropped first so that 208 is the last message handled.
				// quitSafely still delivers messages that are already due.
				view.messageHandler.removeCallbacksAndMessages(null);
				view.messageHandler.sendEmptyMessage(208);
				view.messageThread.quitSafely();
				try {
					view.messageThread.join();
					view.messageThread = null;
					view.messageHandler = null;
				} catch (InterruptedException ie) {
					ie.toString();
				}
			} Sview.aff();

			break;
		}
		case 8: {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.activity.getControl(6).
				getLayoutParams();
			// Converts 58 dp to pixels for this screen, for example 116 px at density 2.0.
			params.setMargins(0, (int) android.util.TypedValue.
				applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 58,
				view.activity.getResources().getDisplayMetrics()), 0, 0);
			view.activity.getControl(6).setLayoutParams(params);
			view.activity.getControl(4).setVisibility(View.VISIBLE);
			break;
		}
		case 9: {
			// Does nothing when control 4 is already visible.
			if (view.activity.getControl(4).getVisibility() != View.VISIBLE) {
			{
				Sview.setOverlayMode(view, 1);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.activity.getControl(6).
					getLayoutParams();
				params.setMargins(0, (int) android.util.TypedValue.
					applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 58,
					view.activity.getResources().getDisplayMetrics()), 0, 0);
				view.activity.getControl(6).setLayoutParams(params);
			}}
			break;
		}
		case 10: {
			view.activity.getControl(0).setVisibility(View.VISIBLE);
			break;
		}
		default: {
			view.refresh();
			break;
		}
		}
	}
}
