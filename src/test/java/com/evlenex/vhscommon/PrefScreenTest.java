/*
 * Drives the settings activity in Robolectric the way the camera opens it, and checks what the
 * activity shows and stores in the default shared preferences. Each test opens the screen with
 * open() and then works it through the helpers: click finds a preference row by key and taps it,
 * pick and press answer the dialog that tap put up, and summary reads back the shown text. Every
 * helper idles the main looper after acting, because list clicks and dialog buttons hand their
 * work on through posted messages. The last test checks that the camera view reads back what the
 * screen wrote.
 */
package com.evlenex.vhscommon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evlenex.vhscamcorder.AppHost;
import com.evlenex.vhscamcorder.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen as VhsCam opens it (openPrefScreen). */
@RunWith(RobolectricTestRunner.class)
public class PrefScreenTest {
    /**
     * JUnit makes a new test instance for each test, so this is built once per test; tests write
     * values here before open() so the screen finds them when it loads.
     */
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Today's date in the US MM/dd/yyyy form, for comparison with the stored fake_date when no
     * date has been entered.
     */
    final String today = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date());
    ActivityController<PrefScreen> controller;

    PrefScreen open() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PrefScreen.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // setup() takes the activity through create, start and resume; the controller is kept so a
        // test can later pause, resume or destroy the screen.
        controller = Robolectric.buildActivity(PrefScreen.class, i).setup();
        // Runs the work the activity posted while starting, such as the fragment transaction that
        // puts the list on screen.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    static PreferenceFragment list(PrefScreen s) {
        // The preference list fragment sits in the activity's content frame, so tests reach it
        // through that id.
        return (PreferenceFragment) s.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the entry of the settings list that shows the preference with this key. */
    static Preference click(PrefScreen s, String key) {
        // Only rows the adapter holds can be found, so a preference the screen removed makes this
        // throw instead of passing.
        ListView lv = list(s).getView().findViewById(android.R.id.list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object item = lv.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // A null view is enough here, because the tap reaches the list's item click
                // handling by position and id.
                lv.performItemClick(null, i, lv.getAdapter().getItemId(i));
                idle();
                return (Preference) item;
            }
        }
        throw new AssertionError("not on screen: " + key);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a dialog button; the dialog hands the press on through the main looper. */
    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    static void pick(int item) {
        // Taps a row of the newest dialog; after a click on a list preference, that dialog is its
        // choice list and the index is the row position.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    static String summary(PrefScreen s, String key) {
        // String.valueOf turns a missing summary into the text null, so the comparison fails
        // instead of throwing.
        return String.valueOf(list(s).findPreference(key).getSummary());
    }

    AlertDialog dateDialog(PrefScreen s, String typed) {
        click(s, "spoof_date");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter a date (MM/DD/YYYY)", shadowOf(d).getTitle().toString());
        ((EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(0)).setText(typed);
        return d;
    }

    @Test public void opensWithSummariesAndHidesInternalEntries() {
        // Stored before opening, so the screen shows this value as the debug entry's summary.
        prefs.edit().putString("debug_info", "Cams: 2").commit();
        PrefScreen s = open();
        PreferenceFragment f = list(s);
        assertEquals("1.0 (1)", summary(s, "app_vers"));
        assertEquals("Cams: 2", summary(s, "debug_info"));
        // Opening the screen with no fake_date stored writes today's date into it.
        assertEquals(today, prefs.getString("fake_date", null));
        assertEquals(today, summary(s, "spoof_date"));
        assertEquals("Filter 1", summary(s, "video_filter"));
        assertEquals("White", summary(s, "titler_color"));
        assertNull(f.findPreference("fps_selection")); // no camera rates yet (-1)
        assertNull(f.findPreference("hidden_prefs"));
    }

    @Test public void summariesFollowFilterFpsAndColourChoices() {
        // The summaries match reading the stored index into the list after the colon: index 1
        // gives 30, and after row 2 is picked, 60.
        prefs.edit().putString("fps_all_rates", "24,30:24,30,60").putBoolean("font_cam", true)
                .putString("fps_selection", "1").commit();
        PrefScreen s = open();
        assertEquals("Record at 30p", summary(s, "fps_selection"));
        click(s, "fps_selection");
        pick(2);
        assertEquals("2", prefs.getString("fps_selection", null));
        assertEquals("Record at 60p", summary(s, "fps_selection"));
        click(s, "video_filter");
        // The stored value is zero-based while the label counts from one: row 17 is stored as 17
        // and shown as Filter 18.
        pick(17);
        assertEquals("17", prefs.getString("video_filter", null));
        assertEquals("Filter 18", summary(s, "video_filter"));
        click(s, "titler_color");
        pick(1);
        assertEquals("Yellow", summary(s, "titler_color"));
    }

    @Test public void longMultiLineNonAsciiTitleIsCutToSevenAsciiLines() {
        PrefScreen s = open();
        EditTextPreference title = (EditTextPreference) click(s, "custom_title");
        title.getEditText().setText("Über den Wolken mit Müller und Söhne\n\nb\nc\nd\ne\nf\ng\nh");
        press((AlertDialog) title.getDialog(), DialogInterface.BUTTON_POSITIVE);
        // Non-ASCII letters come back as asterisks, and the first line ends at M*ller. The
        // expected value matches keeping seven lines (the title, the blank line, and b to f) and
        // then dropping the blank one, which leaves six.
        String expected = "*ber den Wolken mit M*ller\nb\nc\nd\ne\nf";
        assertEquals(expected, prefs.getString("custom_title", null));
        assertEquals(expected, summary(s, "custom_title"));
    }

    @Test public void spoofDateTakesAValidDate() {
        PrefScreen s = open();
        // A date with a one-digit month and day is accepted and stored padded to two digits, so
        // 7/4/1986 becomes 07/04/1986.
        press(dateDialog(s, "7/4/1986"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("spoof_date", false));
        assertEquals("07/04/1986", prefs.getString("fake_date", null));
        assertEquals("07/04/1986", summary(s, "spoof_date"));
    }

    @Test public void spoofDateRejectsAnImpossibleDateAndCancelKeepsTheOld() {
        PrefScreen s = open();
        // February has no 30th, so the entry is refused and both the stored date and the summary
        // stay on today.
        press(dateDialog(s, "02/30/1986"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(today, prefs.getString("fake_date", null));
        assertEquals(today, summary(s, "spoof_date"));
        click(s, "spoof_date"); // off: no dialog
        // The next tap brings the dialog up again; Cancel must leave fake_date as it was even
        // though a valid date was typed.
        press(dateDialog(s, "01/01/1999"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(today, prefs.getString("fake_date", null));
    }

    @Test public void helpShowsOverTheListAndCloses() {
        PrefScreen s = open();
        click(s, "help");
        ViewGroup content = s.findViewById(android.R.id.content);
        // The help view is added as the content frame's last child, so it draws over the list.
        View top = content.getChildAt(content.getChildCount() - 1);
        assertTrue(top instanceof ScrollView);
        assertSame(PrefScreen.helpView, ((ScrollView) top).getChildAt(0));
        assertTrue(((TextView) PrefScreen.helpView.findViewById(R.id.help_text)).getText().toString().startsWith("Help"));
        PrefScreen.helpView.findViewById(R.id.help_close).performClick();
        // Closing detaches the wrapper and also frees the static helpView from it, so the view can
        // be added again later.
        assertNull(top.getParent());
        assertNull(PrefScreen.helpView.getParent());
    }

    @Test public void fiveVersionTapsResetEverythingAndATapRestarts() {
        PrefScreen s = open();
        prefs.edit().putString("custom_title", "HELLO").commit();
        // Five taps on the version entry put up the reset screen and clear the stored settings,
        // which removes the title written just before.
        for (int i = 0; i < 5; i++) click(s, "app_vers");
        assertNotNull(PrefScreen.helpFragment);
        assertFalse(prefs.contains("custom_title"));
        controller.pause(); // leaving the screen drops the reset screen
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(PrefScreen.helpFragment);
        controller.resume();
        // After the resume, five more taps are needed to bring the reset screen back.
        for (int i = 0; i < 5; i++) click(s, "app_vers");
        // Tapping the reset screen starts a new settings activity and finishes this one.
        PrefScreen.helpFragment.getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(PrefScreen.helpFragment);
        assertEquals(PrefScreen.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertTrue(s.isFinishing());
    }

    @Test public void theCameraReadsWhatTheScreenWrote() {
        AppHost host = AppHost.launch();
        host.view().loadPreferences(); // as behind the install check: stores the build number
        host.pause(); // the camera stores its own state as the settings screen comes up
        PrefScreen s = open();
        click(s, "video_filter");
        pick(5);
        // Each of the two checkbox rows is tapped once; both are asserted true after the camera
        // reloads.
        click(s, "widescreen");
        click(s, "clean_audio");
        // The screen goes through pause, stop and destroy before the camera resumes, as when the
        // user leaves the screen.
        controller.pause().stop().destroy();
        host.resume();
        host.view().loadPreferences();
        assertEquals(5, host.view().videoFilter);
        assertTrue(host.view().widescreen);
        assertTrue(host.view().cleanAudio);
    }
}
