package app.browser;

import android.view.MotionEvent;
import android.view.View;

public final class ClickOnTouchListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Clicks on ACTION_DOWN (0) and consumes every event.
        if(event.getAction() == 0) {
            view.performClick();
        }

        return true;
    }
}
