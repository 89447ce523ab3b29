/*
 * Input connection for TitleEditText that turns keys into edits of the EditOverlay title and
 * reports each change through Sview.rxUpdateTitle. Committed text is written into the editor, so
 * TitleTextWatcher appends it to the title. Digits, Delete and Enter work on the title directly,
 * so it must be non-null before they arrive.
 */
package app.browser;

import android.text.Editable;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;

import com.evlenex.vhscommon.Sview;

public final class TitleInputConnection extends BaseInputConnection
{
	public final TitleEditText outer;
	public final TitleEditText editor;

	public TitleInputConnection(TitleEditText outer, TitleEditText target)
	{
		super(target, true);
		this.outer = outer;
		this.editor = target;
	}

	@Override
	public Editable getEditable()
	{
		return null;
	}

	@Override
	public boolean sendKeyEvent(KeyEvent keyevent)
	{
		// Only ACTION_DOWN is handled. Other actions return true without reaching the base
		// class.
		if (keyevent.getAction() != KeyEvent.ACTION_DOWN)
		{
			return true;
		}
		int keycode = keyevent.getKeyCode();
		switch (keycode)
		{
			case KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3,
				KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7,
				KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9:
			{
				EditOverlay editOverlay = this.outer.overlay.editOverlay;
				// Digit keys append their Unicode character and are consumed, so the editor does not add them again.
				editOverlay.title = editOverlay.title.concat(Character.toString((char) keyevent
					.getUnicodeChar()));
				Sview.rxUpdateTitle(this.outer.overlay.editOverlay.title);
				return true;
			}

			case KeyEvent.KEYCODE_DEL:
			{
				// Delete removes the last character only if there is one: "AB" becomes "A", and an
				// empty title stays empty.
				if (this.outer.overlay.editOverlay.title.length() > 0)
				{
					EditOverlay editOverlay = this.outer.overlay.editOverlay;
					editOverlay.title = editOverlay.title.substring(0, editOverlay.title.length() - 1);
					Sview.rxUpdateTitle(this.outer.overlay.editOverlay.title);
				}
				break;
			}

			case KeyEvent.KEYCODE_ENTER:
			{
				EditOverlay editOverlay = this.outer.overlay.editOverlay;
				// Enter adds a newline, so titles can span several lines, and the key is consumed.
				editOverlay.title = editOverlay.title.concat("\n");
				Sview.rxUpdateTitle(this.outer.overlay.editOverlay.title);
				return true;
			}

			default:
				break;
		}
		// Other down keys, Delete among them, are also passed to the base implementation.
		return super.sendKeyEvent(keyevent);
	}

	@Override
	public boolean commitText(CharSequence text, int newCursorPosition)
	{

		// Committed text replaces the editor content, not the title. The watcher then appends the
		// changed range to the title.
		this.editor.setText(text);
		return true;
	}

	@Override
	public boolean commitCompletion(CompletionInfo text)
	{
		this.editor.setText(text.getText());
		return true;
	}
}
