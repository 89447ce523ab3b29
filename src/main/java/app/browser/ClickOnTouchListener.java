/*
 * Makes a view fire its click as soon as a finger lands, without waiting for release, and keeps
 * the whole gesture from reaching the view.
 */
package app.browser;

import android.view.MotionEvent;
import android.view.View;

public final class ClickOnTouchListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Clicks on ACTION_DOWN and consumes every event.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            view.performClick();
        }

        return true;
    }
}
