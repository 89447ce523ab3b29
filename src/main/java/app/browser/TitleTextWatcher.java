/*
 * Carries text typed into the hidden TitleEditText onto the EditOverlay title and reports it, so
 * keyboard commits reach the title.
 */
package app.browser;

import android.text.Editable;
import android.text.TextWatcher;

import com.evlenex.vhscommon.Sview;

public final class TitleTextWatcher implements TextWatcher
{
	public final TitleEditText editor;

	public TitleTextWatcher(TitleEditText editor) {
		this.editor = editor;
	}

	@Override
	public void afterTextChanged(Editable editable) {
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		EditOverlay editOverlay = this.editor.overlay.editOverlay;
		String title = editOverlay.title;
		// A null title drops the change. Otherwise, title "A" with "BC" inserted at start 1 and
		// count 2 becomes "ABC".
		if (title != null) {
			// The changed range of s is appended to the stored title, then sent on.
			editOverlay.title = title.concat(s.subSequence(start, start + count).toString());
			Sview.rxUpdateTitle(this.editor.overlay.editOverlay.title);
		}
	}
}
