/*
 * Builds the title-editing state for one Sview. It adds a hidden TitleEditText to the Sview's
 * parent and gives it focus. It also builds a RelativeLayout holding a half-transparent reload
 * icon. LayoutChangeListener, SviewGestureListener and the input classes read and change its
 * phase, title, keyboardHeight and touchPoint.
 */
package app.browser;

import android.content.Context;
import android.graphics.PointF;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evlenex.vhscamcorder.R;
import com.evlenex.vhscommon.Sview;

/**
 * Title-editing state for one Sview. It starts with phase -1, a null title and titlerScale -1.
 */
public final class EditOverlay
{
	public final Sview view;
	public final TitleEditText editor;
	public final ViewGroup container;
	public final RelativeLayout layout;
	public final InputMethodManager inputManager;
	public int keyboardHeight;
	public LayoutChangeListener layoutListener;
	public String title;
	public boolean dragging;
	public final PointF touchPoint;
	public float titlerScale;
	public int phase;

	public EditOverlay(Sview view) {
		Context c;
		this.view = view;
		phase = -1;
		title = null;
		dragging = false;
		touchPoint = new PointF(0.0f, 0.0f);
		titlerScale = -1.0f;
		// The Sview must already have a parent ViewGroup. The editor is added to it, but the
		// layout built here is not attached here.
		container = (ViewGroup) view.getParent();
		this.editor = new TitleEditText(view, c = view.activity);
		layout = new RelativeLayout(c);
		layoutListener = null;
		keyboardHeight = 0;
		inputManager = (InputMethodManager) c.getSystemService("input_method");
		this.container.addView(this.editor);
		ImageView imageView = new ImageView(c);
		imageView.setOnTouchListener(new OverlayTouchListener(0, this));
		// The icon side is 14% of the view height at construction. A 1000 px tall view gives a 140
		// px square, and a view not yet laid out gives 0.
		int size = (int) ((float) this.view.getHeight() * 0.14f);
		RelativeLayout.LayoutParams layer = new RelativeLayout.LayoutParams(size, size);
		layer.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layer.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		imageView.setLayoutParams(layer);
		imageView.setImageResource(R.drawable.reload);
		imageView.setAlpha(0.5f);
		this.layout.addView(imageView);
		this.editor.requestFocus();
	}
}
