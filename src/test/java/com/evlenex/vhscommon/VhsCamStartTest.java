/*
 * Launches the app through AppHost under Robolectric and checks the state it settles in. It
 * expects VhsCam resumed, with every listed button and a laid-out, rendering preview. It expects
 * the shutter MediaPlayer to be released on pause and prepared again on resume. It expects a
 * single install-check dialog that cannot be cancelled, with all buttons disabled.
 */
package com.evlenex.vhscommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.view.View;
import com.evlenex.vhscamcorder.AppHost;
import com.evlenex.vhscamcorder.R;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/** The launch as Android does it (issues 2 and 3): VhsCam resumes and the render setup stops at the install check. */
@RunWith(RobolectricTestRunner.class)
public class VhsCamStartTest {

    @Test
    public void startsResumedWithMainUiAndPreviewInPlace() {
        AppHost host = AppHost.launch();
        VhsCam cam = host.activity;
        assertTrue(cam.isResumed());
        for (String name : AppHost.BUTTONS) {
            assertNotNull(name, host.button(name));
        }
        // getButton(7) must be the very view with id b_rec, which pins the order of the activity's
        // button list.
        assertSame(cam.findViewById(R.id.b_rec), cam.getButton(7));
        View pane = cam.findViewById(R.id.vp);
        Sview preview = host.view();
        // The preview has to sit in the same container as the vp pane, not merely be attached
        // somewhere in the window.
        assertSame(pane.getParent(), preview.getParent());
        // A zero width or height would mean the preview was added but never measured and laid out.
        assertTrue(preview.getWidth() > 0 && preview.getHeight() > 0);
        assertTrue(preview.renderThread.isAlive());
        assertNotNull(preview.renderHandler);
    }

    @Test
    public void theShutterSoundGoesWithThePreviewAndComesBackWithIt() {
        AppHost host = AppHost.launch();
        // The reference is taken before pausing on purpose. END is the state after release(), from
        // which a MediaPlayer cannot be prepared again. So the PREPARED check below reads mPlayer
        // anew to reach the replacement player.
        MediaPlayer shutter = host.activity.mPlayer;
        host.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(shutter).getState());
        host.resume();
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(host.activity.mPlayer).getState());
    }

    @Test
    public void launchEndsAtInstallCheckDialogWithButtonsDisabled() {
        AppHost host = AppHost.launch();
        List<Dialog> up = AppHost.dialogs();
        // Exactly one dialog may be showing once launch ends.
        assertEquals(1, up.size());
        AlertDialog dialog = (AlertDialog) up.get(0);
        String message = String.valueOf(shadowOf(dialog).getMessage());
        // startsWith leaves room for further text after the two fixed lines. The message doubles
        // as the failure text.
        assertTrue(message, message.startsWith("This app cannot continue.\nPlease reinstall it from Google Play."));
        assertEquals("Quit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Not cancelable, so back or an outside tap cannot dismiss it and skip the check.
        assertFalse(shadowOf(dialog).isCancelable());
        for (String name : AppHost.BUTTONS) {
            assertFalse(name, host.button(name).isEnabled());
        }
    }
}
