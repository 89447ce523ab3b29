/*
 * Bundles one of three deferred actions into a Runnable, picked by kind, with two object slots and
 * an int whose meaning depends on the kind. Kind 0 reports a failed intent-sender launch through a
 * ResultRegistry, kind 1 re-fits the edit overlay of an Sview, and any other kind sets a TextView
 * typeface. run() casts first and second without checks, so the caller must store objects of the
 * types the chosen kind expects or run() throws ClassCastException.
 */
package androidx.activity;

import android.content.Intent;
import android.content.IntentSender;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ResultRegistry;

import app.browser.EditOverlay;
import app.browser.LayoutChangeListener;

import com.evlenex.vhscommon.Sview;

public final class ParamRunnable implements Runnable {
    /**
     * Only 0 and 1 have their own cases in run(); every other value takes the typeface default.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    /**
     * Request code for kind 0, an offset that kind 1 halves and negates for the slide, and the
     * Typeface style for the default.
     */
    public final int param;

    /**
     * Sets up kind 2, which takes the default branch and applies the typeface with the style in
     * param.
     */
    public ParamRunnable(TextView textView, Typeface typeface, int style) {
        this.kind = 2;
        this.first = textView;
        this.second = typeface;
        this.param = style;
    }

    /**
     * The arguments come in another order than the fields.
     */
    public ParamRunnable(Object second, int param, Object first, int kind) {
        this.kind = kind;
        this.second = second;
        this.param = param;
        this.first = first;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Delivers result code 0 for request code param, with the SendIntentException as an extra.
            case 0: {
                ResultRegistry registry = (ComponentResultRegistry) this.second;
                Intent intent = new Intent()
                        .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                        .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", (IntentSender.SendIntentException) this.first);
                // Result code 0 equals the platform RESULT_CANCELED, so the callback sees a
                // cancelled launch that carries the exception.
                registry.dispatchResult(this.param, 0, intent);
                break;
            }
            // Disables button 1, shifts the overlay container by half of param, then refits the
            // overlay layout to the visible frame.
            case 1: {
                Rect visibleFrame = (Rect) this.first;
                LayoutChangeListener listener = (LayoutChangeListener) this.second;
                ((Sview) listener.owner).activity.setButtonsEnabled(new int[]{1}, false);
                Sview view = (Sview) listener.owner;
                PointF contentSize;
                RelativeLayout.LayoutParams params;
                // For example, param 200 slides the container by -100.
                Sview.slideView(view, view.editOverlay.container, -(this.param / 2.0f));
                EditOverlay overlay = ((Sview) listener.owner).editOverlay;
                ViewGroup container = overlay.container;
                // The layout is detached before its params change and added back afterwards, so
                // the container lays it out again at the new size.
                container.removeView(overlay.layout);
                float viewWidth = ((Sview) listener.owner).getWidth();
                float viewHeight = ((Sview) listener.owner).getHeight();
                // When width is below height times 1.3333, the width bounds the content; otherwise
                // height times 1.3333 does. A 600x800 view takes this branch and a 1200x800 view
                // takes the other.
                if (viewWidth < viewHeight * 1.3333) {
                    float scale = (float) ((Sview) listener.owner).getWidth() / visibleFrame.height();
                    // Scaled 4% of the frame height. With frame height 1000 and view width 600,
                    // scale is 0.6 and the offset is 40 * 0.6 = 24, giving content 576 wide and
                    // 976 tall.
                    float centerOffset = (visibleFrame.height() - (visibleFrame.height() * 0.96f)) * scale;
                    contentSize = new PointF(((Sview) listener.owner).getWidth() * 0.96f, visibleFrame.height() - centerOffset);
                } else {
                    float hScale = ((Sview) listener.owner).getHeight() * 1.3333f / visibleFrame.height();
                    float centerOffset = (visibleFrame.height() - (visibleFrame.height() * 0.96f)) * hScale;
                    contentSize = new PointF(((Sview) listener.owner).getHeight() * 1.3333f * 0.96f, visibleFrame.height() - centerOffset);
                }
                params = new RelativeLayout.LayoutParams((int) contentSize.x, (int) contentSize.y);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                ((Sview) listener.owner).editOverlay.layout.setLayoutParams(params);
                EditOverlay overlay2 = ((Sview) listener.owner).editOverlay;
                overlay2.container.addView(overlay2.layout);
                ((Sview) listener.owner).editOverlay.phase = 1;
                break;
            }
            default: {
                ((TextView) this.first).setTypeface((Typeface) this.second, this.param);
                break;
            }
        }
    }
}
