/*
 * Reacts to global layout passes for three owner kinds chosen at construction. Kind 0 watches an
 * Sview's soft keyboard during title editing. Kind 1 re-shows or dismisses the entries of a
 * ListPopup. Any other kind does the same for a SubmenuPopup's single DropdownPopup. The owner is
 * cast to the type its kind needs, so kind and owner must match.
 */
package app.browser;

import android.graphics.Rect;
import android.util.Size;
import android.view.View;
import android.view.ViewTreeObserver;

import com.evlenex.vhscommon.Sview;

import menu.ListPopup;
import menu.PopupEntry;
import menu.SubmenuPopup;
import widget.DropdownPopup;

import java.util.ArrayList;
import java.util.Iterator;

public final class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener
{
	public final int kind;
	public final Object owner;

	public LayoutChangeListener(int kind, Object owner) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public void onGlobalLayout()
	{
		switch (kind) {
			case 0 -> {
				// Phase -1 means no editing is under way, so layout passes are ignored then.
				if (((Sview) owner).editOverlay.phase != -1) {
					Size windowSize = new Size(((Sview) this.owner).activity.getWindow().findViewById(android.R.id.content).getWidth(), ((Sview) this.owner).activity.getWindow().findViewById(android.R.id.content).getHeight());
					Rect visibleDisplayFrame = new Rect();
					((Sview) this.owner).activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleDisplayFrame);
					// Keyboard height is the content view height minus the visible frame height.
					// For example, 1800 minus 1100 gives 700, and equal heights give 0.
					int keyboardHeight = windowSize.getHeight() - visibleDisplayFrame.height();
					// Only react when the keyboard appeared, disappeared or changed height
					if (windowSize.getHeight() == visibleDisplayFrame.height() || ((Sview) this.owner).editOverlay.keyboardHeight == 0 || keyboardHeight != ((Sview) this.owner).editOverlay.keyboardHeight) {
						((Sview) this.owner).editOverlay.keyboardHeight = keyboardHeight;
						// Phase 0 with a keyboard up sets setting 5 and posts the shift after the
						// platform short animation time. Phase 1 with the keyboard gone sets phase
						// to -1 first, so later passes skip this block, then removes the layout and
						// posts the delayed reset.
						if (((Sview) this.owner).editOverlay.phase == 0 && keyboardHeight > 0) {
							Sview.rxSetSettingState(5, 1);
							((Sview) this.owner).mainHandler.postDelayed(new androidx.activity.ParamRunnable(this, keyboardHeight, visibleDisplayFrame, 1), ((Sview) this.owner).getResources().getInteger(android.R.integer.config_shortAnimTime));
						} else if (((Sview) this.owner).editOverlay.phase == 1 && keyboardHeight == 0) {
							((Sview) this.owner).editOverlay.phase = -1;
							((Sview) this.owner).mainHandler.post(new DeferredAction(this, 0));
							((Sview) this.owner).mainHandler.postDelayed(new DeferredAction(this, 1), ((Sview) this.owner).getResources().getInteger(android.R.integer.config_shortAnimTime));
						}
					}
				}
			}
			case 1 -> {
				ListPopup listPopup = (ListPopup) this.owner;
				ArrayList<PopupEntry> popups = listPopup.popups;
				// Only the first entry's modal flag is checked; a modal first popup leaves every
				// entry untouched.
				if (listPopup.isShowing() && popups.size() > 0 && !popups.get(0).popup.modal) {
					View anchor = listPopup.anchorView;
					// A missing or hidden anchor dismisses the whole list, and the return skips
					// re-showing the entries.
					if (anchor == null || !anchor.isShown()) {
						listPopup.dismiss();
						return;
					}

					Iterator<PopupEntry> iterator = popups.iterator();
					while (iterator.hasNext()) {
						PopupEntry entry = iterator.next();
						entry.popup.show();
					}
				}
			}
			default -> {
				SubmenuPopup submenuPopup = (SubmenuPopup) this.owner;
				DropdownPopup popup = submenuPopup.popup;
				// Same rule as kind 1 for a single popup: a modal popup is left alone, and a
				// missing or hidden anchor dismisses the submenu.
				if (submenuPopup.isShowing() && !popup.modal) {
					View anchor = submenuPopup.anchorView;
					if (anchor == null || !anchor.isShown()) {
						submenuPopup.dismiss();
						return;
					}

					popup.show();
				}
			}
		}
	}
}
