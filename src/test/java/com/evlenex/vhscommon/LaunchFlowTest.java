/*
 * Launches VhsCam under Robolectric to check the permission flow, the output folder and the rating
 * prompt shown on a later launch. Dialogs are read through AppHost.dialogs(), and every button
 * click idles the main looper so the work it posts runs before the assertions. The launch count
 * lives in the default shared preferences. ninthLaunchPrompt() seeds it so the next launch shows
 * the prompt, and ReviewClient's test service decides whether accepting reaches the review flow.
 */
package com.evlenex.vhscommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import binding.ServiceBinder;
import com.evlenex.vhscamcorder.AppHost;
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import java.io.File;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import review.ReviewClient;

/** Issue 10: VhsCam's launch — permissions, output folder, rating prompt and the review stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void noReviewService() {
        // The test service is static, so it is reset after each test to keep it from leaking into
        // the next.
        ReviewClient.setTestService(null);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static AlertDialog lastDialog() {
        List<android.app.Dialog> up = AppHost.dialogs();
        // Returns the most recently shown dialog; it throws if none is up.
        return (AlertDialog) up.get(up.size() - 1);
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Launches with no permission granted: only the first request (storage) is made. */
    private VhsCam launchWithoutPermissions() {
        VhsCam cam = Robolectric.buildActivity(VhsCam.class).setup().get();
        // Lets the launch's posted work run, so the first permission request or dialog has already
        // been made.
        ShadowLooper.idleMainLooper();
        return cam;
    }

    @Test
    public void grantedLaunchMakesOutputFolderAndPreview() {
        AppHost host = AppHost.launch();
        VhsCam cam = host.activity;
        assertEquals(0x17, cam.permissionHelper.state);
        String dir = VhsCam.dcimDir + File.separator + cam.getString(com.evlenex.vhscamcorder.R.string.MP4_OUTPUT_DIR_NAME);
        assertEquals(dir, cam.outputPath);
        assertTrue(new File(dir).isDirectory());
        assertNotNull(cam.preview);
        assertNull(shadowOf(cam).getLastRequestedPermission());
        // A fresh preference store starts the count at 0, so one launch leaves it at 1.
        assertEquals(1, prefs().getInt("launch_count", 0));
    }

    @Test
    public void storageDenialShowsAlertWhoseOkOpensAppSettings() {
        VhsCam cam = launchWithoutPermissions();
        PermissionsRequest asked = shadowOf(cam).getLastRequestedPermission();
        assertEquals(17, asked.requestCode);
        assertNull(cam.preview);
        // Request 17 asked for two permissions; denying both makes the helper show the storage
        // alert.
        cam.onRequestPermissionsResult(17, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog alert = lastDialog();
        assertEquals("Can't Access Storage", String.valueOf(shadowOf(alert).getTitle()));
        assertTrue(cam.permissionHelper.dialogShown);
        // The negative button is OK here: it opens this app's details page in system settings and
        // clears dialogShown.
        click(alert, AlertDialog.BUTTON_NEGATIVE);
        Intent settings = shadowOf(cam).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + cam.getPackageName(), settings.getData().toString());
        assertFalse(cam.permissionHelper.dialogShown);
        assertFalse(alert.isShowing());
    }

    @Test
    public void cameraRationaleDialogAsksAgainOnOk() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES);
        // With storage granted and a rationale wanted for the camera, the launch shows the camera
        // dialog instead of making a request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        VhsCam cam = launchWithoutPermissions();
        assertNull(shadowOf(cam).getLastRequestedPermission());
        AlertDialog rationale = lastDialog();
        assertEquals("Can't Access Camera", String.valueOf(shadowOf(rationale).getTitle()));
        assertEquals(0x11, cam.permissionHelper.state);
        click(rationale, AlertDialog.BUTTON_NEGATIVE);
        PermissionsRequest asked = shadowOf(cam).getLastRequestedPermission();
        // Only after OK is the camera requested, under its own code 18.
        assertEquals(18, asked.requestCode);
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        assertNull(cam.preview);
    }

    private AlertDialog ninthLaunchPrompt() {
        prefs().edit().putInt("launch_count", 8).commit();
        // Clears the activities the launch started, so the yes-tests see only what the click
        // starts.
        shadowOf(launchWithoutPermissions()).clearNextStartedActivities();
        // The rate prompt is the first dialog, shown ahead of any permission dialog.
        AlertDialog prompt = (AlertDialog) AppHost.dialogs().get(0);
        assertEquals(app.getString(com.evlenex.vhscamcorder.R.string.MSG_RATE_APP_TITLE),
                String.valueOf(shadowOf(prompt).getTitle()));
        // The count was seeded at 8 and the launch raised it to 9.
        assertEquals(9, prefs().getInt("launch_count", 0));
        return prompt;
    }

    @Test
    public void ninthLaunchPromptNoDismisses() {
        AlertDialog prompt = ninthLaunchPrompt();
        click(prompt, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prompt.isShowing());
        assertEquals(9, prefs().getInt("launch_count", 0));
    }

    @Test
    public void yesWithoutPlayStoreLeavesLaunchCount() {
        AlertDialog prompt = ninthLaunchPrompt();
        // VhsCam.instance is the activity the helper just launched.
        VhsCam cam = VhsCam.instance;
        click(prompt, AlertDialog.BUTTON_POSITIVE);
        assertFalse(prompt.isShowing());
        // Without a review service, yes starts nothing and keeps the count.
        assertNull(shadowOf(cam).getNextStartedActivity());
        assertEquals(9, prefs().getInt("launch_count", 0));
    }

    @Test
    public void yesWithAnsweringReviewServiceStopsThePrompt() {
        ReviewClient.setTestService(new ServiceBinder(app));
        AlertDialog prompt = ninthLaunchPrompt();
        VhsCam cam = VhsCam.instance;
        click(prompt, AlertDialog.BUTTON_POSITIVE);
        // With the service answering, yes starts the review flow's wrapper activity.
        Intent flow = shadowOf(cam).getNextStartedActivity();
        assertEquals(PlayCoreDialogWrapperActivity.class.getName(), flow.getComponent().getClassName());
        // The count stays unchanged until that activity has run.
        assertEquals(9, prefs().getInt("launch_count", 0));
        Robolectric.buildActivity(PlayCoreDialogWrapperActivity.class, flow).setup();
        ShadowLooper.idleMainLooper();
        // Running the flow activity sets the count to -1, which ends the prompt for good.
        assertEquals(-1, prefs().getInt("launch_count", 0));
    }
}
