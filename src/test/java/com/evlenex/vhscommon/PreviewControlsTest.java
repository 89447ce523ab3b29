/*
 * Checks the camera activity once its preview is set up behind the install check: the preview
 * start, the first-launch tutorial, the on-screen buttons, gamepad keys and stick, settings saved
 * on pause and reloaded on resume, quitting from the fatal dialog, and failures of the camera or
 * the renderer. Most tests launch through AppHost and call behindInstallCheck, and several first
 * store build_num 1 and first_launch false so the tutorial stays away. Capture requests are read
 * from the session shadow; some tests clear that list before an action so afTriggered sees only
 * that action's focus trigger. One test injects a camera error from a background thread, which the
 * @After method stops.
 */
package com.evlenex.vhscommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.evlenex.vhscamcorder.AppHost.touch;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import app.camera.AnimationState;
import app.camera.CameraController;
import com.evlenex.vhscamcorder.AppHost;
import com.evlenex.vhscamcorder.shadows.ShadowCameraSession;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** Issue 4: the preview behind the install check and the on-screen controls. */
@RunWith(RobolectricTestRunner.class)
public class PreviewControlsTest {
    /**
     * Helper thread started by failDevice, kept so the teardown can interrupt it.
     */
    private Thread device;

    /**
     * The device fails as it opens: once the open's callback is queued on the controller made at
     * launch, a camera error is put ahead of it.
     */
    private void failDevice(AppHost host) {
        CameraController first = host.view().cameraController;
        // The controller's callback looper is paused so the device open's callback waits in its
        // queue instead of running.
        ShadowPausedLooper cb = Shadow.extract(first.callbackHandler.getLooper());
        cb.pause();
        // The thread polls until the paused looper holds a message, which is the open's callback.
        // It then puts the error in front of that callback so the error runs first, and lets the
        // looper run again.
        device = new Thread(() -> {
            try {
                while (cb.isIdle()) Thread.sleep(5);
                // The device the camera manager shadow handed out last, read from its private
                // static field.
                CameraDevice dev = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
                first.callbackHandler.postAtFrontOfQueue(() ->
                        first.deviceCallback.onError(dev, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE));
                cb.unPause();
            } catch (InterruptedException done) {
                // test over
            }
        });
        // A daemon thread does not keep the JVM alive if the test ends while the thread still
        // polls.
        device.setDaemon(true);
        device.start();
    }

    @After
    public void stopDevice() {
        // The interrupt breaks the sleep loop through its InterruptedException, ending the thread
        // after any test that started one.
        if (device != null) device.interrupt();
    }

    private static AppHost behind() {
        AppHost host = AppHost.launch();
        // Brings the activity to the point behind the install check, where the preview is set up.
        host.behindInstallCheck();
        return host;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * A tap sent as a down and then an up through AppHost.touch, so touch listeners see both
     * halves, which performClick would not deliver.
     */
    private static void tap(View b) {
        touch(b, MotionEvent.ACTION_DOWN);
        touch(b, MotionEvent.ACTION_UP);
    }

    /** The single captures sent to the controller's current session. */
    private static List<CaptureRequest> captures(CameraController c) {
        // Tests clear the returned list before an action and then read it again for the captures
        // that action sent.
        return Shadow.<ShadowCameraSession>extract(c.captureSession).captures();
    }

    private static boolean afTriggered(List<CaptureRequest> captures) {
        for (CaptureRequest r : captures) {
            // A capture without the trigger key gives null and counts as no trigger.
            Integer t = r.get(CaptureRequest.CONTROL_AF_TRIGGER);
            if (t != null && t == CaptureRequest.CONTROL_AF_TRIGGER_START) return true;
        }
        return false;
    }

    @Test
    public void previewSetupThenFirstLaunchTutorial() {
        AppHost host = behind();
        VhsCam cam = host.activity;
        CameraController c = host.view().cameraController;
        // Camera index 0 is opened first; its preview runs and a focus trigger was sent as it
        // started.
        assertEquals(0, c.currentCameraIndex);
        assertTrue(c.previewRunning);
        assertTrue(afTriggered(captures(c)));
        assertEquals("0", prefs().getString("fps_selection", null));
        assertTrue(Sview.rxGetSettingState(1));
        assertFalse(cam.progressDialog.isShowing());
        assertNull(cam.splashView);
        // Setup enables buttons 0 to 4, 7 and 8; the titler stays disabled because no title is
        // stored.
        for (int b : new int[] {0, 1, 2, 3, 4, 7, 8}) {
            assertTrue("button " + b, cam.getButton(b).isEnabled());
        }
        assertFalse(cam.titlerButton.isEnabled());

        AnimationState t = cam.tutorial;
        assertTrue(t.running);
        assertNotNull(t.container.getParent());
        // Each of the tutorial's count steps ignores taps until 3000 ms pass, then becomes
        // clickable, and a tap moves on to the next step.
        for (int i = 1; i <= t.count; i++) {
            assertFalse(t.container.isClickable());
            host.advance(3000);
            assertTrue(t.container.isClickable());
            t.container.performClick();
        }
        assertFalse(t.running);
        assertNull(t.container.getParent());
        // Finishing the tutorial records that the first launch is done.
        assertFalse(prefs().getBoolean("first_launch", true));
    }

    @Test
    public void buttonsSwitchZoomTorchTitlerMenuAndPlay() {
        // build_num 1 and first_launch false keep the tutorial away, and the stored title is what
        // enables the titler button.
        prefs().edit().putInt("build_num", 1).putBoolean("first_launch", false)
                .putString("custom_title", "HELLO").commit();
        AppHost host = behind();
        VhsCam cam = host.activity;
        CameraController c = host.view().cameraController;
        List<CaptureRequest> back = captures(c);
        // Clears the startup captures so the zoom's focus trigger is the only one checked.
        back.clear();

        // zoom tele: the press refocuses (zoom 1) and is consumed; zoom wide too
        assertTrue(touch(cam.zoomTeleButton, MotionEvent.ACTION_DOWN));
        // While the zoom button is held, the gesture detector's long press is off; the release
        // turns it back on.
        assertFalse(host.view().gestureDetector.isLongpressEnabled());
        touch(cam.zoomTeleButton, MotionEvent.ACTION_UP);
        assertTrue(host.view().gestureDetector.isLongpressEnabled());
        assertTrue(afTriggered(back));
        tap(cam.zoomWideButton);
        // After a full tap, the wide button's alpha is back at 1.0.
        assertEquals(1.0f, cam.zoomWideButton.getAlpha(), 0);

        // torch: a tap turns the flash unit on, a long press steps the exposure (ceil(12 * 0.6667f))
        tap(cam.torchButton);
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) c.requestBuilder.get(CaptureRequest.FLASH_MODE));
        assertTrue(cam.torchButton.performLongClick());
        touch(cam.torchButton, MotionEvent.ACTION_UP);
        // 12 * 0.6667f is just over 8, so rounding up gives 9; the torch stays on through the
        // exposure change.
        assertEquals(9, (int) c.requestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) c.requestBuilder.get(CaptureRequest.FLASH_MODE));

        // titler: enabled by the saved title, a tap toggles it
        assertTrue(cam.titlerButton.isEnabled());
        boolean on = Sview.rxGetSettingState(2);
        tap(cam.titlerButton);
        assertEquals(!on, Sview.rxGetSettingState(2));

        // switch camera (shown with a front camera): the front one has exposure only, so gain icon;
        // each new session focuses, and a second tap goes back
        assertEquals(View.VISIBLE, cam.selfieButton.getVisibility());
        tap(cam.selfieButton);
        // settle lets the camera close, reopen and build its new session before the checks run.
        host.settle();
        assertEquals(1, c.currentCameraIndex);
        assertTrue(c.previewRunning);
        // On the front camera the button has no long press, and its icon resource is checked
        // through the drawable's shadow.
        assertFalse(cam.torchButton.isLongClickable());
        assertEquals(com.evlenex.vhscamcorder.R.drawable.gain_256,
                shadowOf(cam.torchButton.getBackground()).getCreatedFromResId());
        assertTrue(afTriggered(captures(c)));
        tap(cam.selfieButton);
        host.settle();
        // The second tap returns to camera 0, which brings back the torch icon and its long press.
        assertEquals(0, c.currentCameraIndex);
        assertTrue(cam.torchButton.isLongClickable());
        assertEquals(com.evlenex.vhscamcorder.R.drawable.torch_256,
                shadowOf(cam.torchButton.getBackground()).getCreatedFromResId());

        // play: the browser on the output folder; long press: the video picker
        tap(cam.playButton);
        android.content.Intent browse = shadowOf(cam).getNextStartedActivity();
        assertEquals(FileBrowser.class.getName(), browse.getComponent().getClassName());
        // The browser gets the output folder as EXTRA_TEXT, and opening it leaves the record
        // button disabled.
        assertEquals(cam.outputPath, browse.getStringExtra(android.content.Intent.EXTRA_TEXT));
        assertFalse(cam.recordButton.isEnabled());
        assertTrue(cam.playButton.performLongClick());
        android.content.Intent pick = shadowOf(cam).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("video/*", pick.getType());

        // menu: a long press opens the settings screen
        assertTrue(cam.menuButton.performLongClick());
        assertEquals(PrefScreen.class.getName(), shadowOf(cam).getNextStartedActivity().getComponent().getClassName());
    }

    private static boolean key(VhsCam cam, int action, int code) {
        return cam.dispatchKeyEvent(new KeyEvent(action, code));
    }

    private static boolean press(VhsCam cam, int code) {
        // The non-short-circuit | sends the up event even when the down event was handled; the
        // result is true if either event was.
        return key(cam, KeyEvent.ACTION_DOWN, code) | key(cam, KeyEvent.ACTION_UP, code);
    }

    @Test
    public void gamepadKeysAndJoystickOnlyWithAGamepad() {
        AppHost.aacCodecs();
        prefs().edit().putInt("build_num", 1).putBoolean("first_launch", false).commit();
        AppHost host = behind();
        VhsCam cam = host.activity;
        assertFalse(cam.gamepadConnected);
        // With no gamepad, DPAD_RIGHT is not handled and starts nothing.
        assertFalse(press(cam, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertNull(shadowOf(cam).getNextStartedActivity());

        // A device with id 7 that reports gamepad and joystick sources, with a Y axis from -1 to 1
        // and a flat range of 0.1.
        InputDevice pad = new InputDevice.Builder().setId(7).setName("pad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0).build();
        Shadow.<ShadowInputManager>extract(cam.getSystemService(InputManager.class)).addInputDevice(pad);
        // gamepadConnected turns true only after this pause and resume, so the device list is read
        // again on resume.
        host.pause();
        host.resume();
        host.behindInstallCheck();
        assertTrue(cam.gamepadConnected);
        List<CaptureRequest> s = captures(host.view().cameraController);
        s.clear();

        // DPAD_UP sends a focus trigger, as the zoom press does; BUTTON_Y below toggles the same
        // state as the titler button.
        assertTrue(press(cam, KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(afTriggered(s));
        assertTrue(press(cam, KeyEvent.KEYCODE_DPAD_DOWN));
        boolean on = Sview.rxGetSettingState(2);
        assertTrue(press(cam, KeyEvent.KEYCODE_BUTTON_Y));
        assertEquals(!on, Sview.rxGetSettingState(2));

        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords()};
        // -0.5 on the Y axis lies well outside the 0.1 flat range given to the device.
        pc[0].setAxisValue(MotionEvent.AXIS_Y, -0.5f);
        long t = SystemClock.uptimeMillis();
        // Device id 7 and the joystick source match the pad added above.
        MotionEvent stick = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, pp, pc,
                0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);
        shadowOf(stick).setDevice(pad); // the host's events carry their device this way
        assertTrue(cam.dispatchGenericMotionEvent(stick));

        assertTrue(press(cam, KeyEvent.KEYCODE_DPAD_LEFT));
        // DPAD_LEFT opens the settings screen. After that, DPAD_RIGHT is still handled but starts
        // nothing until the controls are enabled again, and then it opens the file browser.
        assertEquals(PrefScreen.class.getName(), shadowOf(cam).getNextStartedActivity().getComponent().getClassName());
        assertTrue(press(cam, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertNull(shadowOf(cam).getNextStartedActivity());
        cam.setControlsEnabled(true);
        assertTrue(press(cam, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(FileBrowser.class.getName(), shadowOf(cam).getNextStartedActivity().getComponent().getClassName());

        cam.setControlsEnabled(true);
        // Gives the storage directory 100000 blocks in each StatFs count before BUTTON_A is
        // pressed.
        ShadowStatFs.registerStats(host.view().storageDir, 100000, 100000, 100000);
        assertTrue(cam.menuButton.isLongClickable());
        assertTrue(press(cam, KeyEvent.KEYCODE_BUTTON_A));
        // BUTTON_A is handled and leaves the menu button without its long press.
        assertFalse(cam.menuButton.isLongClickable());
    }

    @Test
    public void settingsCarriedAcrossAPauseUntilANewerBuild() {
        prefs().edit().putInt("build_num", 1).putBoolean("first_launch", false).commit();
        AppHost host = behind();
        Sview v = host.view();
        // Switches to camera 1 so the saved camera index can be checked after the resume.
        tap(host.activity.selfieButton);
        v.videoFilter = 5;
        v.editOverlay.title = "ABC";
        v.editOverlay.touchPoint.set(0.25f, -0.5f);
        // Turns the date display off and changes the font; both changes show up in the saved
        // preferences below.
        Sview.rxToggleDate();
        Sview.rxChangeFont();
        boolean osd = Sview.rxGetSettingState(6);
        boolean titleOn = Sview.rxGetSettingState(2);
        host.pause();

        SharedPreferences p = prefs();
        assertFalse(p.getBoolean("show_date", true));
        // Each default is the opposite of the expected value, so a missing key fails the check
        // instead of passing on the default.
        assertEquals(osd, p.getBoolean("osd_style", !osd));
        assertEquals(titleOn, p.getBoolean("title_on", !titleOn));
        assertEquals("5", p.getString("video_filter", null));
        assertTrue(p.getBoolean("font_cam", false));
        assertEquals("ABC", p.getString("custom_title", null));
        assertEquals(1, p.getInt("titler_font", -1));
        assertFalse(p.getBoolean("use_alt_titler_font", true));
        // The title position is saved as x and y joined by a comma.
        assertEquals("0.25,-0.5", p.getString("titler_pos", null));
        assertEquals(Sview.rxGetSettingStateFloat(1), p.getFloat("titler_scale", -2), 0);
        // The custom filter set is saved as four comma-separated values.
        assertEquals(4, p.getString("filter_custom_set", "").split(",").length);

        host.resume();
        host.behindInstallCheck();
        v = host.view();
        // Resuming with the same build number restores the filter, the camera and the title
        // position.
        assertEquals(5, v.videoFilter);
        assertEquals(1, v.cameraIndex);
        assertEquals(1, v.cameraController.currentCameraIndex);
        assertEquals(0.25f, v.editOverlay.touchPoint.x, 0);
        assertEquals(-0.5f, v.editOverlay.touchPoint.y, 0);

        // A stored build number below the running one makes the next load reset the settings: the
        // filter and the camera go back to 0, and build_num is written back as 1.
        prefs().edit().putInt("build_num", 0).commit();
        host.pause();
        host.resume();
        host.behindInstallCheck();
        v = host.view();
        assertEquals(0, v.videoFilter);
        assertEquals(0, v.cameraController.currentCameraIndex);
        assertEquals(1, prefs().getInt("build_num", 0));
    }

    /** Stands in for the process end: System.exit records its status and throws instead. */
    static final class ExitTrap extends SecurityManager {
        /**
         * Set on the thread that calls System.exit and read by the test thread, so it is volatile
         * for visibility between threads.
         */
        volatile Integer status;
        /**
         * Every permission check passes, so installing this manager blocks nothing except exits.
         */
        @Override public void checkPermission(java.security.Permission p) {}
        @Override public void checkPermission(java.security.Permission p, Object context) {}
        @Override public void checkExit(int status) {
            this.status = status;
            // Throwing keeps System.exit from ending the JVM, and the exception unwinds the
            // calling thread instead.
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void quitOnTheFatalDialogStopsThePreviewFinishesAndExits() {
        AppHost host = behind();
        CameraController c = host.view().cameraController;
        assertTrue(c.previewRunning);
        // the install check's dialog, put up from the render thread
        android.app.AlertDialog fatal = (android.app.AlertDialog) AppHost.dialogs().get(0);
        View quit = fatal.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Quit", ((android.widget.Button) quit).getText().toString());
        ExitTrap trap = new ExitTrap();
        Thread render = host.view().renderThread;
        render.setUncaughtExceptionHandler((t, e) -> {}); // the trapped exit ends the render thread
        // The manager is installed only around the click; the finally block removes it even when
        // the wait fails, so later tests can exit normally.
        System.setSecurityManager(trap);
        try {
            quit.performClick();
            // Waits up to 10 s for the render thread to end after the trapped exit.
            render.join(10000);
            host.settle();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            System.setSecurityManager(null);
        }
        // Quit exits with status 1. It also dismisses the dialog, stops the preview, leaves no
        // camera current (index -1) and finishes the activity.
        assertEquals(Integer.valueOf(1), trap.status);
        assertFalse(fatal.isShowing());
        assertFalse(c.previewRunning);
        assertEquals(-1, c.currentCameraIndex);
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void aCameraErrorOnOpenDoesNotHoldTheSetup() {
        AppHost host = AppHost.launch();
        // The error is armed before the install check, so the camera open inside setup is the one
        // that fails.
        failDevice(host);
        host.behindInstallCheck();
        CameraController c = host.view().cameraController;
        // Setup still completes: no camera is current, no preview runs and the splash is gone.
        assertEquals(-1, c.currentCameraIndex);
        assertFalse(c.previewRunning);
        assertNull(c.cameraDevice); // the device in error is closed
        assertNull(host.activity.splashView);
    }

    @Test
    public void theControllerMadeOnResumeAloneListensAndKeepsTheRangeNear30Fps() {
        AppHost host = behind();
        // The camera is replaced while the activity is paused, so the controller made on resume
        // reads the new characteristics.
        host.pause();
        CameraManager cm = host.activity.getSystemService(CameraManager.class);
        // a back camera with no fixed rates, in plain units
        CameraCharacteristics back = AppHost.camera(CameraCharacteristics.LENS_FACING_BACK, 90, true);
        // Of the three ranges, (15,30) and (24,30) top out at 30 and (10,60) does not; the
        // controller keeps only (24,30), the narrower of the two.
        Shadow.<ShadowCameraCharacteristics>extract(back).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new android.util.Range[] {new android.util.Range<>(15, 30), new android.util.Range<>(24, 30),
                        new android.util.Range<>(10, 60)});
        shadowOf(cm).removeCamera("0");
        shadowOf(cm).addCamera("0", back);
        host.resume();
        host.behindInstallCheck();
        CameraController c = host.view().cameraController;
        // Exactly one availability callback is registered with the camera manager shadow after the
        // pause and resume.
        assertEquals(1, ReflectionHelpers.<java.util.Set<?>>getStaticField(ShadowCameraManager.class, "registeredCallbacks").size());
        assertEquals(1, c.cameras[0].fpsRanges.length);
        assertEquals(new android.util.Range<>(24, 30), c.cameras[0].fpsRanges[0]);
    }

    @Test
    public void aRendererThatFailsToStartShowsItsErrorAndStopsTheCamera() {
        AppHost host = AppHost.launch();
        Sview v = host.view();
        // a window surface with no size: the renderer's init refuses it
        host.onRender(() -> v.eglSurface = android.opengl.EGL14.eglCreateWindowSurface(
                v.eglDisplay, v.eglConfigs[0], new Object(), new int[] {android.opengl.EGL14.EGL_NONE}, 0));
        host.behindInstallCheck();
        List<android.app.Dialog> up = AppHost.dialogs();
        // The error dialog is the last one shown; its message names the renderer and it offers
        // Quit.
        android.app.AlertDialog err = (android.app.AlertDialog) up.get(up.size() - 1);
        TextView msg = err.findViewById(android.R.id.message);
        assertTrue(msg.getText().toString().contains("renderer"));
        assertEquals("Quit", err.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The camera preview is stopped when the renderer fails to start.
        assertFalse(v.cameraController.previewRunning);
        assertNotNull(host.activity.splashView); // startup never completes
    }

    private static CameraCharacteristics legacy(int facing) {
        // Only the back camera gets true as the third argument.
        CameraCharacteristics cc = AppHost.camera(facing, 90, facing == CameraCharacteristics.LENS_FACING_BACK);
        // Marks the camera LEGACY; the test then follows its opens through ShadowCamera, the
        // shadow of the old Camera API.
        Shadow.<ShadowCameraCharacteristics>extract(cc).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        return cc;
    }

    @Test
    public void legacySwitchOpensTheOtherSlotWhateverTheIds() {
        prefs().edit().putInt("build_num", 1).putBoolean("first_launch", false).commit();
        AppHost host = behind();
        host.pause();
        CameraManager cm = host.activity.getSystemService(CameraManager.class);
        shadowOf(cm).removeCamera("0");
        shadowOf(cm).removeCamera("1");
        // an old-API device whose back camera has id 1 and front camera id 0
        shadowOf(cm).addCamera("1", legacy(CameraCharacteristics.LENS_FACING_BACK));
        shadowOf(cm).addCamera("0", legacy(CameraCharacteristics.LENS_FACING_FRONT));
        host.resume();
        host.behindInstallCheck();
        CameraController c = host.view().cameraController;
        // Index 0 is the back camera, opened by its old-API id 1; after the switch, index 1 is
        // open through id 0.
        assertEquals(0, c.currentCameraIndex);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        tap(host.activity.selfieButton);
        assertEquals(1, c.currentCameraIndex);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(c.previewRunning);
    }
}
