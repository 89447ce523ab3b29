/*
 * Deferred step posted by LayoutChangeListener when title editing ends; both branches cast the
 * listener's owner to Sview, so that owner must be an Sview.
 */
package app.browser;

import com.evlenex.vhscommon.Sview;

public final class DeferredAction implements Runnable
{
	public final int kind;
	public final LayoutChangeListener owner;

	public DeferredAction(LayoutChangeListener owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public void run()
	{
		switch (kind)
		{
			// Kind 0 is posted at once and takes the edit layout out of its container.
			case 0 -> {
				EditOverlay editOverlay = ((Sview) this.owner.owner).editOverlay;
				editOverlay.container.removeView(editOverlay.layout);
			}
			// Any other kind runs after the short animation time: it slides the container to 0,
			// sets phase 0 and re-enables button 1.
			default -> {
				Sview sview = (Sview) this.owner.owner;
				Sview.slideView(sview, sview.editOverlay.container, 0.0f);
				((Sview) this.owner.owner).editOverlay.phase = 0;
				Sview.rxSetSettingState(5, 0);
				((Sview) this.owner.owner).activity.setButtonsEnabled(new int[]{
					1
				}, true);
			}
		}
	}
}
