/*
 * Turns gestures on an Sview into title, text and focus actions. A double tap in the centre starts
 * or ends title editing. A long press in a bottom corner calls rxToggleDate or rxCycleOsd, and
 * elsewhere it starts a text drag. A single tap triggers autofocus. Each handler does nothing
 * while tapOnly is set.
 */
package app.browser;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import app.camera.CameraController;

import com.evlenex.vhscommon.Sview;

public final class SviewGestureListener extends GestureDetector.SimpleOnGestureListener
{
	public final Sview view;

	public SviewGestureListener(Sview view)
	{
		this.view = view;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event)
	{
		if (this.view.previewSize != null)
		{
			if (!this.view.tapOnly)
			{
				// The touch is mapped to preview coordinates and compared with the preview size,
				// or with the view size when setting 3 is on.
				float[] touchPoint = this.view.toPreviewCoords(event.getX(), event.getY());
				float[] screenSize = new float[2];
				if (!Sview.rxGetSettingState(3))
				{
					screenSize[0] = this.view.previewSize.getWidth();
					screenSize[1] = this.view.previewSize.getHeight();
				}
				else
				{
					screenSize[0] = this.view.viewSize.getWidth();
					screenSize[1] = this.view.viewSize.getHeight();
				}
				// A double tap in the centre of the frame starts or ends title editing
				if (touchPoint[0] > screenSize[0] * 0.25 && touchPoint[0] < screenSize[0] * 0.75f
					&& touchPoint[1] > screenSize[1] * 0.333f && touchPoint[1] < screenSize[1] * 0.666f)
				{
					// With setting 3 on, a centre double tap does nothing even though the bounds
					// matched.
					if (!Sview.rxGetSettingState(3))
					{
						// Phase -1 moves to 0, so the next check posts the editor action. Any
						// other phase, such as 1, hides the keyboard instead, letting
						// LayoutChangeListener end editing once it sees height 0.
						if (this.view.editOverlay.phase == -1)
						{
							this.view.editOverlay.phase = 0;
						}
						if (this.view.editOverlay.phase == 0)
						{
							this.view.editOverlay.editor.post(new androidx.activity.PostedAction(4, this));
						}
						else
						{
							this.view.editOverlay.inputManager.hideSoftInputFromWindow(this.view.editOverlay.container.getWindowToken(), 0);
						}
					}
				}
			}
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent motionEvent)
	{
		if (this.view.previewSize != null)
		{
			if (!this.view.tapOnly)
			{
				float[] touchPoint = this.view.toPreviewCoords(motionEvent.getX(), motionEvent.getY());
				float[] screenSize = new float[2];
				if (!Sview.rxGetSettingState(3))
				{
					screenSize[0] = this.view.previewSize.getWidth();
					screenSize[1] = this.view.previewSize.getHeight();
				}
				else
				{
					screenSize[0] = this.view.viewSize.getWidth();
					screenSize[1] = this.view.viewSize.getHeight();
				}
				boolean handled = false;
				// Bottom-left corner is the left third and lowest quarter. In a 1920 by 1080 frame
				// that means x below 640 and y above 810.
				if (touchPoint[0] > 0.0f && touchPoint[0] < screenSize[0] * 0.3333f
					&& touchPoint[1] > screenSize[1] * 0.75f && touchPoint[1] < screenSize[1])
				{
					handled = true;
					// Setting 1 leads to the same choice either way: setting 6 off toggles the
					// date, and on calls rxCycleOsd.
					if (!Sview.rxGetSettingState(1))
					{
						if (!Sview.rxGetSettingState(6))
						{
							Sview.rxToggleDate();
						}
						else
						{
							Sview.rxCycleOsd();
						}
					}
					else if (!Sview.rxGetSettingState(6))
					{
						Sview.rxToggleDate();
					}
					else
					{
						Sview.rxCycleOsd();
					}
				}
				// Bottom-right corner, the right third, mirrors the left one with setting 6
				// reversed.
				if (touchPoint[0] > 0.0f && touchPoint[0] > screenSize[0] * 0.6666f && touchPoint[1] > screenSize[1] * 0.75f
					&& touchPoint[1] < screenSize[1])
				{
					handled = true;
					if (!Sview.rxGetSettingState(1))
					{
						if (Sview.rxGetSettingState(6))
						{
							Sview.rxToggleDate();
						}
						else
						{
							Sview.rxCycleOsd();
						}
					}
					else if (Sview.rxGetSettingState(6))
					{
						Sview.rxToggleDate();
					}
					else
					{
						Sview.rxCycleOsd();
					}
				}
				// Outside both corners the press moves the text to the surface point, clears
				// dragOffset and records that point as the drag start.
				if (!handled)
				{
					float[] scalePoint = this.view.toSurfaceCoords(motionEvent.getX(), motionEvent.getY());
					Sview.rxMoveText(scalePoint[0], scalePoint[1]);
					this.view.dragOffset[0] = 0.0f;
					this.view.dragOffset[1] = 0.0f;
					EditOverlay editOverlay = this.view.editOverlay;
					editOverlay.dragging = true;
					PointF dragPoint = editOverlay.touchPoint;
					dragPoint.x = scalePoint[0];
					dragPoint.y = scalePoint[1];
				}
			}
		}
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent motionEvent)
	{
		CameraController camera = view.cameraController;
		if (camera != null)
		{
			if (!this.view.tapOnly)
			{
				camera.triggerAutoFocus();
			}
		}
		return true;
	}
}
