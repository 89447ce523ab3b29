/*
 * Pinch handling for the Sview's text. Each scale step multiplies zoomLevel and sends it to
 * rxScaleText. The gesture end sends 0 with true, then resets zoom to 1, clears dragOffset and
 * releases dragLocked.
 */
package app.browser;

import android.view.ScaleGestureDetector;

import com.evlenex.vhscommon.Sview;

public final class SviewScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
{
	public final Sview view;

	public SviewScaleListener(Sview view)
	{
		this.view = view;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector)
	{
		// Factors compound across steps: 1.0 scaled by 1.1 and then 1.1 gives 1.21.
		this.view.zoomLevel = this.view.zoomLevel * detector.getScaleFactor();
		this.view.dragOffset[0] = detector.getCurrentSpanX();
		this.view.dragOffset[1] = detector.getCurrentSpanY();
		Sview.rxScaleText(this.view.zoomLevel, false);
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector)
	{
		this.view.dragLocked = true;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector scaleGestureDetector)
	{
		Sview.rxScaleText(0.0f, true);
		this.view.zoomLevel = 1.0f;
		this.view.dragOffset[0] = 0.0f;
		this.view.dragOffset[1] = 0.0f;
		this.view.dragLocked = false;
	}
}
