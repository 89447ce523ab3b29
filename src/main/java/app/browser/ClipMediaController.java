/*
 * Media controller for the clip viewer that stays on screen unless pinned and routes keys to the
 * browser's viewer. The pinned flag, flipped by the viewer's toggleController, decides both
 * whether hide() really hides and whether gamepad presses are swallowed. release() hides it
 * regardless and clears the flag. Back and gamepad B close browser.viewer and null it, and gamepad
 * X toggles the controller.
 */
package app.browser;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.widget.MediaController;

import com.evlenex.vhscommon.FileBrowser;

final public class ClipMediaController extends MediaController {

    final public FileBrowser browser;

    public ClipMediaController(
         final FileBrowser browser,
         final FileBrowser activity
    ) {
        // The false argument leaves out the fast-forward and rewind buttons.
        super(activity, false);

        this.pinned = false;
        this.browser = browser;
    }

    public boolean pinned;

    // hides the controller and detaches it from its anchor
    final public void release() {

        // Calls super.hide() directly because the overridden hide() would show the controller
        // again while unpinned.
        super.hide();

        ClipMediaController.this.setAnchorView( null );

        pinned = false;
    }

    @Override
    final public boolean dispatchKeyEvent( final KeyEvent event ) {
        
        final boolean keySrcGamepad = (event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;

        // Delete and space are consumed here and never reach the base controller.
        if ( event.getKeyCode() == KeyEvent.KEYCODE_DEL || event.getKeyCode() == KeyEvent.KEYCODE_SPACE ) {
            return true;
        }

        else
            if ( keySrcGamepad && event.getRepeatCount() == 0 ) {

            // While pinned, every first-press gamepad event is consumed before any other handling.
            if ( pinned )
                return true;

            final FileBrowser
                b = browser;

            event.getAction();
            event.getKeyCode();
            event.isLongPress();

            if ( event.getAction() == KeyEvent.ACTION_DOWN ) {

                switch (  event.getKeyCode() ) {

                    case KeyEvent.KEYCODE_BUTTON_Y:
                    case KeyEvent.KEYCODE_BUTTON_X: // Handle new key down event
                        return false;
                }
            }

            else if ( event.getAction() == KeyEvent.ACTION_UP ) {

                switch (  event.getKeyCode() ) {

                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_BUTTON_B: // Handle new key up event

                        // After dismissing, viewer is nulled, so a later Back or B press skips the
                        // dismiss yet is still consumed.
                        if ( b.viewer != null ) { //already destroyed?

                            b.viewer.dismiss();

                            b.viewer = null;

                            return true;
                        }

                        return true;

                    case KeyEvent.KEYCODE_BUTTON_X: // Handle new key up event

                        if (b.viewer != null) {

                            b.viewer.toggleController();

                            return true;
                        }

                        return true;

                }
            }
        }
        
        // other input: back closes the viewer
        else if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {

            if ( browser.viewer != null ) { //already destroyed?

                browser.viewer.dismiss();

                browser.viewer = null;

                return true;
            }
        }
             
         return super.dispatchKeyEvent( event );
  }
  
  // only hide when pinned, otherwise keep the controller showing
  @Override
    final public void hide() {

      if ( pinned ) {
          super.hide();
      }

      else {
          // Showing again when unpinned undoes the framework's own timed hide, which keeps the
          // controls visible.
          show();
      }
  }
}
