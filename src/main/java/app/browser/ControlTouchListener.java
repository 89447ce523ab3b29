/*
 * Drives the short-press behaviour of the camera's on-screen buttons, with one listener instance
 * per button chosen by a mode index. On touch-down a button is dimmed to half alpha. On release it
 * is restored and its action runs, unless the shared wasPaused flag shows a long press already
 * handled the gesture, in which case the flag is only cleared. The two zoom modes act on both
 * press and release and disable the preview's long-press detection while held. Every mode returns
 * false except a zoom press, so the view's own click and long-click handling still sees the
 * events.
 */
package app.browser;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.evlenex.vhscommon.Sview;
import com.evlenex.vhscommon.VhsCam;

public final class ControlTouchListener implements View.OnTouchListener {
    /**
     * Selects the button: 0 titler, 1 record, 2 play, 3 selfie, 4 menu, 5 zoom tele, 6 zoom wide,
     * and any other value torch.
     */
    public final int mode;
    /**
     * Shared camera screen; its wasPaused flag is also set by ControlLongClickListener and
     * PlayLongClickListener.
     */
    public final VhsCam cam;

    public ControlTouchListener(VhsCam cam, int mode) {
        this.mode = mode;
        this.cam = cam;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch(this.mode) {
            case 0: {
                VhsCam cam = this.cam;
                int action = event.getAction();
                // Only DOWN and UP are acted on here; MOVE and any other action are ignored.
                if(action != MotionEvent.ACTION_DOWN) {
                    if(action == MotionEvent.ACTION_UP) {
                        cam.titlerButton.setAlpha(1f);
                        // A long press on this button already set wasPaused; clearing it here uses
                        // up that flag so the next tap works normally.
                        if(cam.wasPaused) {
                            cam.wasPaused = false;
                        }
                        else if(cam.preview != null) {
                            // Argument 0 is the tap form of the titler toggle; the long press
                            // passes 2.
                            Sview.rxToggleTitler(0);
                        }
                    }
                }
                else {
                    cam.titlerButton.setAlpha(0.5f);
                }

                return false;
            }
            case 1: {
                VhsCam cam = this.cam;
                int action = event.getAction();
                if(action != MotionEvent.ACTION_DOWN) {
                    if(action == MotionEvent.ACTION_UP) {
                        cam.recordButton.setAlpha(1f);
                        if(cam.wasPaused) {
                            cam.wasPaused = false;
                        }
                        else {
                            Sview preview = cam.preview;
                            if(preview != null) {
                                // Example: a tap dims the button to 0.5 on DOWN, then on UP
                                // restores it to 1 and, with wasPaused false and a preview
                                // present, toggles recording.
                                preview.toggleRecording();
                            }
                        }
                    }
                }
                else {
                    cam.recordButton.setAlpha(0.5f);
                }

                return false;
            }
            case 2: {
                int action = event.getAction();
                if(action != MotionEvent.ACTION_DOWN) {
                    if(action == MotionEvent.ACTION_UP) {
                        this.cam.playButton.setAlpha(1f);
                        VhsCam cam = this.cam;
                        if(cam.wasPaused) {
                            cam.wasPaused = false;
                        }
                        else {
                            Sview preview = cam.preview;
                            // While recording, release does nothing here, because down already
                            // toggled pause.
                            if(preview == null || !preview.recording) {
                                this.cam.openFileBrowser();
                            }
                        }
                    }
                }
                else {
                    // While recording, the press toggles pause at once: a paused preview gets
                    // notifyRenderState(false) and a running one gets notifyRenderState(true).
                    // When not recording, the press only dims the button.
                    this.cam.playButton.setAlpha(0.5f);
                    Sview preview = this.cam.preview;
                    if(preview != null && preview.recording) {
                        Sview current = this.cam.preview;
                        if(current.paused) {
                            current.notifyRenderState(false);
                        }
                        else {
                            current.notifyRenderState(true);
                        }
                    }
                }

                return false;
            }
            case 3: {
                int action = event.getAction();
                if(action != MotionEvent.ACTION_DOWN) {
                    if(action != MotionEvent.ACTION_UP) {
                        // CANCEL restores the alpha so an interrupted press does not leave the
                        // button dimmed.
                        if(action == MotionEvent.ACTION_CANCEL) {
                            this.cam.selfieButton.setAlpha(1f);
                        }
                    }
                    else {
                        this.cam.selfieButton.setAlpha(1f);
                        VhsCam cam = this.cam;
                        if(cam.wasPaused) {
                            cam.wasPaused = false;
                        }
                        else {
                            Sview preview = cam.preview;
                            // Switching is refused while recording and before a camera controller
                            // exists.
                            if(preview != null && !preview.recording && preview.cameraController != null) {
                                // Holding renderLock serialises the switch, the preview update and
                                // the status post with any other code that locks the same object.
                                synchronized(preview.renderLock) {
                                    preview.cameraController.switchCamera();
                                    // These getters are called after switchCamera, so they report
                                    // the size, aspect ratio and sensor orientation of the newly
                                    // selected camera.
                                    Sview.rxToggleCamera(preview.cameraController.getPreviewSize(-1).getWidth(), preview.cameraController.getPreviewSize(-1).getHeight(),
                                            preview.cameraController.getAspectRatio(-1), preview.cameraController.getSensorOrientation(-1), false);
                                    preview.postRecordStatus();
                                }
                            }
                        }
                    }
                }
                else {
                    this.cam.selfieButton.setAlpha(0.5f);
                }

                return false;
            }
            case 4: {
                VhsCam cam = this.cam;
                int action = event.getAction();
                if(action != MotionEvent.ACTION_DOWN) {
                    if(action != MotionEvent.ACTION_UP) {
                        if(action == MotionEvent.ACTION_CANCEL) {
                            cam.menuButton.setAlpha(1f);
                        }
                    }
                    else if(cam.wasPaused) {
                        cam.menuButton.setAlpha(1f);
                        cam.wasPaused = false;
                    }
                    else if(cam.preview != null) {
                        cam.menuButton.setAlpha(1f);
                        Sview preview = cam.preview;
                        // Each tap flips tapOnly before calling menu, so two taps in a row bring
                        // it back to its starting value.
                        if(preview.tapOnly) {
                            preview.tapOnly = false;
                        }
                        else {
                            preview.tapOnly = true;
                        }

                        preview.menu();
                    }
                }
                else {
                    cam.menuButton.setAlpha(0.5f);
                }

                return false;
            }
            case 5: {
                VhsCam cam = this.cam;
                int action = event.getAction();
                // Only DOWN is consumed; every other event falls through to the view's own
                // onTouchEvent.
                boolean handled = false;
                if(action != MotionEvent.ACTION_DOWN) {
                    if(action != MotionEvent.ACTION_UP) {
                        // CANCEL or OUTSIDE ends the hold the way release does, but passes 0
                        // instead of 1 as the first rxZoom argument.
                        if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE) {
                            Sview preview = cam.preview;
                            if(preview != null) {
                                GestureDetector detector = preview.gestureDetector;
                                if(detector != null) {
                                    detector.setIsLongpressEnabled(true);
                                }

                                Sview.rxZoom(0, 0);
                            }
                        }
                    }
                    else {
                        cam.zoomTeleButton.setAlpha(1f);
                        Sview preview = cam.preview;
                        if(preview != null) {
                            GestureDetector detector = preview.gestureDetector;
                            if(detector != null) {
                                detector.setIsLongpressEnabled(true);
                            }

                            Sview.rxZoom(1, 0);
                        }
                    }
                }
                else {
                    cam.zoomTeleButton.setAlpha(0.5f);
                    Sview preview = cam.preview;
                    if(preview != null) {
                        GestureDetector detector = preview.gestureDetector;
                        if(detector != null) {
                            // Long-press detection on the preview is turned off while the zoom
                            // button is held; the release, CANCEL and OUTSIDE paths turn it back
                            // on.
                            detector.setIsLongpressEnabled(false);
                        }

                        // The tele press starts zoom through the preview's setZoom(1), while the
                        // wide press in mode 6 goes through Sview.rxZoom(2, 1).
                        cam.preview.setZoom(1);
                    }

                    handled = true;
                }

                return handled;
            }
            case 6: {
                VhsCam cam = this.cam;
                int action = event.getAction();
                boolean handled = false;
                if(action != MotionEvent.ACTION_DOWN) {
                    if(action != MotionEvent.ACTION_UP) {
                        if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE) {
                            Sview preview = cam.preview;
                            if(preview != null) {
                                GestureDetector detector = preview.gestureDetector;
                                if(detector != null) {
                                    detector.setIsLongpressEnabled(true);
                                }

                                Sview.rxZoom(0, 0);
                            }
                        }
                    }
                    else {
                        cam.zoomWideButton.setAlpha(1f);
                        Sview preview = cam.preview;
                        if(preview != null) {
                            GestureDetector detector = preview.gestureDetector;
                            if(detector != null) {
                                detector.setIsLongpressEnabled(true);
                            }

                            // Mirrors mode 5 with a first argument of 2 for the wide button: the
                            // press passes 1 as the second argument and the release passes 0.
                            Sview.rxZoom(2, 0);
                        }
                    }
                }
                else {
                    cam.zoomWideButton.setAlpha(0.5f);
                    Sview preview = cam.preview;
                    if(preview != null) {
                        GestureDetector detector = preview.gestureDetector;
                        if(detector != null) {
                            detector.setIsLongpressEnabled(false);
                        }

                        Sview.rxZoom(2, 1);
                    }

                    handled = true;
                }

                return handled;
            }
            default: {
                VhsCam cam = this.cam;
                int action = event.getAction();
                if(action != MotionEvent.ACTION_DOWN) {
                    if(action == MotionEvent.ACTION_UP) {
                        cam.torchButton.setAlpha(1f);
                        if(cam.wasPaused) {
                            cam.wasPaused = false;
                        }
                        else {
                            Sview preview = cam.preview;
                            if(preview != null) {
                                // False gives the tap behaviour; the long press in
                                // ControlLongClickListener passes true.
                                preview.toggleFlashOrExposure(false);
                            }
                        }
                    }
                }
                else {
                    cam.torchButton.setAlpha(0.5f);
                }

                return false;
            }
        }
    }
}
