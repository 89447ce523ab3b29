/*
 * Tests the title overlay and the preview's touch gestures: opening and closing the editor, typing
 * a title, moving, pinching and restyling it, stepping the video filter, and tap-to-focus. Touch
 * events carry explicit down and event times and go straight to the preview view, so taps, long
 * presses and quick swipes are told apart by their timing alone. host.advance lets fake time pass,
 * so delayed work such as a long press runs only when a test asks for it. The soft keyboard is
 * imitated by shrinking the app bounds and laying the window out again. State is read through
 * Sview's static setting getters and the preferences written on pause, and some tests resume to
 * check it is read back.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.hardware.camera2.CaptureRequest;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import com.evlenex.vhscamcorder.AppHost;
import com.evlenex.vhscommon.Sview;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowViewRootImpl;

/** Issue 7: the title editor and the preview's gestures, behind the install check. */
@RunWith(RobolectricTestRunner.class)
public class TitlerGesturesTest {
    private AppHost host;
    private Sview view;
    private int screenWidth;
    private int screenHeight;

    @Before
    public void start() {
        host = AppHost.launch();
        host.behindInstallCheck();
        view = host.view();
        // Kept for keyboard(), which sets the app bounds from the full screen size.
        screenWidth = ShadowDisplay.getDefaultDisplay().getWidth();
        screenHeight = ShadowDisplay.getDefaultDisplay().getHeight();
    }

    /**
     * One single-pointer event; all events of one gesture share downTime, and each event is
     * recycled once dispatched.
     */
    private void touch(int action, float x, float y, long downTime, long at) {
        MotionEvent e = MotionEvent.obtain(downTime, at, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger put down at (x1,y1), moved to (x2,y2) in a few steps and lifted, all within ms. */
    private void stroke(float x1, float y1, float x2, float y2, long ms) {
        // Four moves at a quarter of the distance each, timed at i/5 of ms; with ms = 120 they
        // land at 24, 48, 72 and 96 ms, and the release comes at 120 ms.
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x1, y1, t, t);
        for (int i = 1; i <= 4; i++) {
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, t, t + ms * i / 5);
        }
        touch(MotionEvent.ACTION_UP, x2, y2, t, t + ms);
    }

    /**
     * Two 50 ms taps whose presses are 150 ms apart, then 400 ms of fake time so any work delayed
     * after the gesture runs.
     */
    private void doubleTapCentre() {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, t, t);
        touch(MotionEvent.ACTION_UP, x, y, t, t + 50);
        touch(MotionEvent.ACTION_DOWN, x, y, t + 150, t + 150);
        touch(MotionEvent.ACTION_UP, x, y, t + 150, t + 200);
        host.advance(400);
    }

    /** The soft keyboard (the device's part) covers px of the screen, or none with 0. */
    private void keyboard(int px) {
        // the visible display frame follows the app bounds the display reports
        host.activity.getApplication().getResources().getDisplayAdjustments().getConfiguration()
                .windowConfiguration.setAppBounds(0, 0, screenWidth, screenHeight - px);
        // The new layout and 600 ms of fake time let the overlay's layout listener see the changed
        // frame.
        host.activity.getWindow().getDecorView().requestLayout();
        host.advance(600);
    }

    /**
     * The double tap shows the keyboard, but the editor reaches phase 1 only once a 300 px
     * keyboard is laid out.
     */
    private void openEditor() {
        doubleTapCentre();
        keyboard(300);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(host.activity);
    }

    @Test
    public void doubleTapOpensEditorAndHidingKeyboardClosesIt() {
        EditOverlay ov = view.editOverlay;
        doubleTapCentre();
        assertTrue(ov.editor.isFocused());
        assertTrue(shadowOf(ov.inputManager).isSoftInputVisible());
        keyboard(300);
        assertEquals(1, ov.phase);
        assertTrue(Sview.rxGetSettingState(5));
        // With the 300 px keyboard up, the container is raised to y = -150.
        assertEquals(-150f, ov.container.getY(), 0.5f);
        assertSame(ov.container, ov.layout.getParent());
        assertFalse(host.button("b_menu").isEnabled());

        doubleTapCentre();
        // The second double tap only hides the soft input; the editor closes when the layout
        // without a keyboard follows.
        assertFalse(shadowOf(ov.inputManager).isSoftInputVisible());
        keyboard(0);
        assertEquals(0, ov.phase);
        assertFalse(Sview.rxGetSettingState(5));
        assertEquals(0f, ov.container.getY(), 0.5f);
        assertNull(ov.layout.getParent());
        assertTrue(host.button("b_menu").isEnabled());
        // a later layout pass without a keyboard leaves the editor closed
        ov.container.getViewTreeObserver().dispatchOnGlobalLayout();
        assertFalse(Sview.rxGetSettingState(5));
        host.advance(600);
        assertEquals(0, ov.phase);
        assertTrue(host.button("b_menu").isEnabled());
    }

    @Test
    public void typedTitleIsStoredAndEnablesTitlerButton() {
        openEditor();
        EditOverlay ov = view.editOverlay;
        assertEquals("", ov.title);
        // the window has focus, as on a device, so a key passed on reaches the editor
        ShadowViewRootImpl root = Shadow.extract(host.activity.getWindow().getDecorView().getViewRootImpl());
        root.callWindowFocusChanged(true);
        InputConnection ic = ov.editor.onCreateInputConnection(new EditorInfo());
        // Trace: V, H, then key 1 and ENTER give "VH1\n"; 9 is typed and DEL removes it.
        ic.commitText("V", 1);
        ic.commitText("H", 1);
        for (int code : new int[] {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_9,
                KeyEvent.KEYCODE_DEL}) {
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        host.settle();
        // a hardware keyboard's key goes straight to the focused editor
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S));
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_S));
        // The plain S key with no shift state adds a lowercase s.
        assertEquals("VH1\ns", ov.title);

        host.pause();
        assertEquals("VH1\ns", prefs().getString("custom_title", null));
        host.resume();
        host.behindInstallCheck();
        // The preview is read through host.view() again, because resume makes a new one.
        assertEquals("VH1\ns", host.view().editOverlay.title);
        // With a stored title the titler button is enabled.
        assertTrue(host.button("b_titler").isEnabled());
    }

    @Test
    public void titleIsMovedScaledAndRestyled() {
        EditOverlay ov = view.editOverlay;
        float x = view.getWidth() * 0.4f, y = view.getHeight() * 0.4f;
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, t, t);
        // Fake time passes during the hold; no move is sent, so only the press's length picks the
        // title up.
        host.advance(700); // held: a long press picks the title up
        assertTrue(ov.dragging);
        float[] picked = view.toSurfaceCoords(x, y);
        // touchPoint is kept in surface coordinates, so it is compared with the converted touch
        // point.
        assertEquals(picked[0], ov.touchPoint.x, 1e-4f);
        touch(MotionEvent.ACTION_MOVE, x + 100, y + 50, t, t + 800);
        touch(MotionEvent.ACTION_UP, x + 100, y + 50, t, t + 900);
        assertFalse(ov.dragging);
        float[] moved = view.toSurfaceCoords(x + 100, y + 50);
        assertEquals(moved[0], ov.touchPoint.x, 1e-4f);
        assertEquals(moved[1], ov.touchPoint.y, 1e-4f);

        // pinch: two fingers spread apart
        float before = Sview.rxGetSettingStateFloat(1);
        t = SystemClock.uptimeMillis();
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[0].id = 0;
        pp[1].id = 1;
        // The fingers are 2d apart: one finger at cx-200 at step 0, the second joining at step 1
        // (520 px apart), spreading to 1120 px at step 6, where it is lifted.
        for (int step = 0; step <= 6; step++) {
            float d = 200 + step * 60;
            MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            pc[0].x = cx - d;
            pc[0].y = cy;
            pc[1].x = cx + d;
            pc[1].y = cy;
            int action = step == 0 ? MotionEvent.ACTION_DOWN
                    : step == 1 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : step == 6 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            // Events are 20 ms apart and report one pointer at step 0 and two after; the remaining
            // arguments are zero, apart from the x and y precision of 1.
            MotionEvent e = MotionEvent.obtain(t, t + step * 20, action, step == 0 ? 1 : 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        // The first finger, left at cx-560, is lifted last, ending the gesture.
        touch(MotionEvent.ACTION_UP, cx - 560, cy, t, t + 140);
        assertTrue(Sview.rxGetSettingStateFloat(1) > before * 1.5f);
        // After the pinch ends, dragLocked must be false again.
        assertFalse(view.dragLocked);

        // in edit phase a sideways swipe changes the font
        openEditor();
        int font = Sview.rxGetSettingStateInt(7);
        stroke(view.getWidth() * 0.7f, cy, view.getWidth() * 0.2f, cy, 120);
        // The same leftward swipe that steps the filter changes the font in edit phase, wrapping
        // over three fonts.
        assertEquals((font + 1) % 3, Sview.rxGetSettingStateInt(7));
        // the editor's reset icon puts the title back in place
        android.view.View reset = ov.layout.getChildAt(0);
        reset.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        reset.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(0f, ov.touchPoint.x, 0f);

        host.pause();
        // The reset position is saved as "x,y" text.
        assertEquals("0.0,0.0", prefs().getString("titler_pos", null));
        assertEquals(Sview.rxGetSettingStateFloat(1), prefs().getFloat("titler_scale", -1f), 1e-4f);
        assertEquals((font + 1) % 3, prefs().getInt("titler_font", -1));
    }

    @Test
    public void quickSwipeStepsFilterWrappingAndItIsReadBack() {
        float cy = view.getHeight() / 2f, left = view.getWidth() * 0.2f, right = view.getWidth() * 0.7f;
        assertEquals(0, view.videoFilter);
        // A rightward swipe steps the filter back, and 0 wraps to the last filter, 17.
        stroke(left, cy, right, cy, 120); // to the right: one back, 0 wraps to 17
        assertEquals(17, view.videoFilter);
        stroke(right, cy, left, cy, 120); // to the left: one on, 17 wraps to 0
        assertEquals(0, view.videoFilter);
        stroke(right, cy, left, cy, 120);
        assertEquals(1, view.videoFilter);

        host.pause();
        // The filter is stored as a string preference, and resume reads it back.
        assertEquals("1", prefs().getString("video_filter", null));
        host.resume();
        host.behindInstallCheck();
        assertEquals(1, host.view().videoFilter);
    }

    @Test
    public void tapTriggersAutofocusAndPlainDragLeavesTitle() {
        CaptureRequest.Builder request = view.cameraController.requestBuilder;
        assertNotNull(request);
        // Cleared first, so the value read below can only have been set by this tap.
        request.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
        float x = view.getWidth() * 0.3f, y = view.getHeight() * 0.3f;
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, t, t);
        touch(MotionEvent.ACTION_UP, x, y, t, t + 40);
        host.advance(400);
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int) request.get(CaptureRequest.CONTROL_AF_TRIGGER));

        float tx = view.editOverlay.touchPoint.x;
        // The first move comes 120 ms after the press and no fake time passes, so this 600 ms drag
        // is not a long press and must leave the title where it was.
        stroke(x, y, x + 60, y + 60, 600);
        assertEquals(tx, view.editOverlay.touchPoint.x, 0f);
    }
}
