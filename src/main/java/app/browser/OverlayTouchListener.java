/*
 * Touch handling for two owners picked by kind. Kind 0 serves the reload icon of an EditOverlay.
 * Any other kind watches touches on a DropdownPopup to schedule or cancel its dismiss task.
 */
package app.browser;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.evlenex.vhscommon.Sview;

import widget.DropdownPopup;
import widget.PopupDismissTask;

public final class OverlayTouchListener implements View.OnTouchListener
{
	public final int kind;
	public final Object owner;

	public OverlayTouchListener(int kind, Object owner) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent)
	{
		switch (kind) {
			case 0 -> {
				// ACTION_UP resets the title and clears the drag point. All events are
				// consumed.
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					Sview.rxResetTitle();
					((EditOverlay) owner).view.editOverlay.touchPoint.x = 0.0f;
					((EditOverlay) owner).view.editOverlay.touchPoint.y = 0.0f;
				}
				return true;
			}
			default -> {
				DropdownPopup dropdown = (DropdownPopup) owner;
				PopupDismissTask dismissTask = dropdown.dismissTask;
				Handler handler = dropdown.handler;
				PopupWindow popupWindow = dropdown.popupWindow;
				int action = motionEvent.getAction();
				int x = (int) motionEvent.getX();
				int y = (int) motionEvent.getY();
				// A down inside the showing window's bounds schedules the dismiss task 250 ms
				// later; an up removes it before it runs. For example, x 10 and y 5 in a 200 by 80
				// window counts as inside.
				if (action == MotionEvent.ACTION_DOWN && popupWindow != null && popupWindow.isShowing()
						&& x >= 0 && x < popupWindow.getWidth() && y >= 0 && y < popupWindow.getHeight()) {
					handler.postDelayed(dismissTask, 250L);
				} else if (action == MotionEvent.ACTION_UP) {
					handler.removeCallbacks(dismissTask);
				}

				// Returning false lets the view go on handling the touch.
				return false;
			}
		}
	}
}
