/*
 * Each instance makes one fixed UI change on an Sview's activity, chosen by an action code: it
 * enables or disables button sets, updates the torch button, moves buttons 4 and 6, closes the
 * edit overlay, opens the preference screen, or shuts down the view's render, encode and audio
 * threads.
 */
package app.browser;

import android.view.View;
import android.widget.RelativeLayout;

import com.evlenex.vhscamcorder.R;
import com.evlenex.vhscommon.Sview;

/**
 * Carries out one UI change chosen by action and is meant to be posted to the main thread. Unknown
 * actions (11, the end of an import) stop a recording that is still running.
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
			// Disables buttons 1, 7 and 8, puts the play image on 8 and keeps 1 long-clickable.
			view.activity.setButtonsEnabled(new int[]{1, 7, 8}, false);
			view.activity.getButton(8).setBackgroundResource(R.drawable.play_256);
			view.activity.getButton(1).setLongClickable(true);
			break;
		}
		case 1: {
			Sview.updateTorchButton(view, 0);
			view.activity.setButtonsEnabled(new int[]{4}, true);
			break;
		}
		case 2: {
			Sview.updateTorchButton(view, 1);
			break;
		}
		case 3: {
			view.activity.setButtonsEnabled(new int[]{4}, false);
			break;
		}
		case 4: {
			view.activity.setControlsEnabled(false);
			break;
		}
		case 5: {
			view.activity.openPrefScreen();
			break;
		}
		case 6: {
			// The keyboard is hidden before the overlay container slides, and phase is reset to
			// -1.
			view.editOverlay.inputManager.hideSoftInputFromWindow(view.editOverlay.container.getWindowToken(),
				0);
			Sview.slideView(view, view.editOverlay.container, 0);
			view.editOverlay.phase = -1;
			break;
		}
		// Stops the render, encode and audio threads in that order. Each join blocks until that
		// thread ends. A thread's fields are cleared only after its join succeeds, so an
		// interrupted join leaves them set.
		case 7: {
			if (view.renderHandler != null) {
				// Message 115 is sent before quitSafely. quitSafely still handles messages already
				// due, so the render thread processes it before its looper stops.
				view.renderHandler.sendEmptyMessage(115);

				view.renderThread.quitSafely();
				try {
					view.renderThread.join();
					view.renderThread = null;
					view.renderHandler = null;
				} catch (InterruptedException ie) {
					// An interrupt is swallowed, and the next thread's shutdown still runs.
					ie.toString();
				}
			} if (view.encodeHandler != null) {
				view.encodeThread.quitSafely();
				try {
					view.encodeThread.join();
					view.encodeThread = null;
					view.encodeHandler = null;
				} catch (InterruptedException ie) {
					ie.toString();
				}
			} if (view.audioHandler != null) {
				// Pending audio messages are dropped first, so 208 is the last message the audio
				// thread handles before it quits.
				view.audioHandler.removeCallbacksAndMessages(null);
				view.audioHandler.sendEmptyMessage(208);
				view.audioThread.quitSafely();
				try {
					view.audioThread.join();
					view.audioThread = null;
					view.audioHandler = null;
				} catch (InterruptedException ie) {
					ie.toString();
				}
			} Sview.aff();

			break;
		}
		case 8: {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.activity.getButton(6).
				getLayoutParams();
			// 58 dp is converted to pixels for the current display, so at density 2.0 the top
			// margin is 116 px.
			params.setMargins(0, (int) android.util.TypedValue.
				applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 58,
				view.activity.getResources().getDisplayMetrics()), 0, 0);
			view.activity.getButton(6).setLayoutParams(params);
			view.activity.getButton(4).setVisibility(View.VISIBLE);
			break;
		}
		case 9: {
			// Acts only while button 4 is not visible. It then sets the torch button and the same
			// 58 dp margin as action 8 but leaves button 4 hidden.
			if (view.activity.getButton(4).getVisibility() != View.VISIBLE) {
			{
				Sview.updateTorchButton(view, 1);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.activity.getButton(6).
					getLayoutParams();
				params.setMargins(0, (int) android.util.TypedValue.
					applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 58,
					view.activity.getResources().getDisplayMetrics()), 0, 0);
				view.activity.getButton(6).setLayoutParams(params);
			}}
			break;
		}
		case 10: {
			view.activity.getButton(0).setVisibility(View.VISIBLE);
			break;
		}
		default: {
			if (view.recording) view.toggleRecording();
			break;
		}
		}
	}
}
