/*
 * Handles long presses on the camera's control buttons, choosing the action by a mode index fixed
 * at construction. Every mode first sets the camera's wasPaused flag. ControlTouchListener reads
 * that flag on release and clears it, so the release that ends a long press does not also run the
 * short-press action. Most modes also put the button's alpha back to 1, undoing the dimming
 * applied on touch-down.
 */
package app.browser;

import android.view.View;

import com.evlenex.vhscommon.Sview;
import com.evlenex.vhscommon.VhsCam;

public final class ControlLongClickListener implements View.OnLongClickListener {
    public final int mode;
    public final VhsCam cam;

    public ControlLongClickListener(VhsCam cam, int mode) {
        this.mode = mode;
        this.cam = cam;
    }

    @Override
    public final boolean onLongClick(View view) {
        VhsCam cam = this.cam;
        // Mode 0 acts on the titler, 2 on the selfie button, 3 on the menu button, and any value
        // other than 0 to 3 on the torch.
        switch(this.mode) {
            case 0: {
                cam.wasPaused = true;
                if(cam.preview != null) {
                    Sview.rxToggleTitler(2);
                }

                cam.titlerButton.setAlpha(1f);
                break;
            }
            case 1: {
                cam.wasPaused = true;
                Sview preview = cam.preview;
                if(preview != null && preview.recording) {
                    // While recording the long press is not consumed, but wasPaused is still set.
                    return false;
                }

                VhsCam.openVideoPicker(VhsCam.instance);
                return true;
            }
            case 2: {
                cam.wasPaused = true;
                if(cam.preview != null) {
                    Sview.rxFlopSelfie();
                }

                cam.selfieButton.setAlpha(1f);
                break;
            }
            case 3: {
                cam.wasPaused = true;
                if(cam.preview != null) {
                    cam.menuButton.setAlpha(1f);
                    cam.openPrefScreen();
                }

                return true;
            }
            default: {
                cam.wasPaused = true;
                Sview preview = cam.preview;
                if(preview != null) {
                    // Passing true selects the long-press variant; the short tap in
                    // ControlTouchListener passes false.
                    preview.toggleFlashOrExposure(true);
                }

                cam.torchButton.setAlpha(1f);
            }
        }

        return true;
    }
}
