/*
 * Hidden one-pixel, transparent editor that receives soft keyboard input for title editing. It
 * hands the keyboard a TitleInputConnection and watches its own text with TitleTextWatcher. Both
 * of these change the owning Sview's EditOverlay title.
 */
package app.browser;

import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.evlenex.vhscommon.Sview;

import widget.InputEditView;

public final class TitleEditText extends InputEditView
{
	public final Sview overlay;

	public TitleEditText(Sview overlay, Context context)
	{
		super(context, null);
		this.overlay = overlay;

		setFocusable(true);
		setFocusableInTouchMode(true);
		setTextSize(0.0f);
		setWidth(1);
		setHeight(1);
		setAlpha(0.0f);
		addTextChangedListener(new TitleTextWatcher(this));
	}

	@Override
	public boolean onCheckIsTextEditor()
	{
		return true;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo editorInfo)
	{
		editorInfo.actionLabel = null;
		editorInfo.label = null;
		// These flags ask for plain multi-line text without suggestions. The IME options ask for
		// ASCII input with no fullscreen or extract editor.
		editorInfo.inputType = InputType.TYPE_CLASS_TEXT
			| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
			| InputType.TYPE_TEXT_FLAG_MULTI_LINE
			| InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE
			| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		editorInfo.imeOptions = EditorInfo.IME_NULL
			| EditorInfo.IME_FLAG_NO_FULLSCREEN
			| EditorInfo.IME_FLAG_NO_EXTRACT_UI
			| EditorInfo.IME_FLAG_FORCE_ASCII;
		return new TitleInputConnection(this, this);
	}
}
