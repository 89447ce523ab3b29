/*
 * Drives the older clip browser and the older settings screen under Robolectric to check that each
 * still starts and shows its content. The browser test polls the main looper until a background
 * scan fills in the item count, then checks the grid. The settings test reads the preference
 * fragment that the activity attaches to the content view.
 */
package com.evlenex.vhscamcorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The older screens stay in the build as screens of their own. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void olderBrowserListsAFolder() throws Exception {
        File dir = tmp.newFolder("clips");
        assertTrue(new File(dir, "VHS_1.JPG").createNewFile());
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FileBrowser.class).putExtra(Intent.EXTRA_TEXT, dir.getPath());
        FileBrowser b = Robolectric.buildActivity(FileBrowser.class, i).setup().get();
        TextView count = b.findViewById(R.id.numItems);
        // Polls at most 500 times with a 10 ms sleep, about five seconds, because the count is set
        // only after the folder scan posts back to the main looper.
        for (int n = 0; n < 500 && !count.getText().toString().equals("1 videos"); n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("1 videos", count.getText().toString());
        // There are two grid entries: the import tile plus the single JPG, which is counted as one
        // video.
        assertEquals(2, ((GridView) b.findViewById(R.id.grid)).getAdapter().getCount());
    }

    @Test public void olderSettingsOpenOnTheSamePrefs() {
        PrefScreen s = Robolectric.buildActivity(PrefScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment f = (PreferenceFragment) s.getFragmentManager().findFragmentById(android.R.id.content);
        CustomSwitchPreference spoof = (CustomSwitchPreference) f.findPreference("spoof_date");
        assertNull(f.findPreference("slow_shutter_off"));
        assertEquals(0, ((android.preference.PreferenceCategory) f.findPreference("hidden_prefs")).getPreferenceCount());
        spoof.setChecked(true);
        // With the switch checked, the click listener returns false and opens the date-entry
        // dialog checked below.
        assertFalse(spoof.getOnPreferenceClickListener().onPreferenceClick(spoof));
        assertEquals("Enter a date (MM/DD/YYYY)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
