/*
 * Settings activity that removes the title bar, goes full screen and puts PrefsFragment in place
 * of the content view. Static fields carry state between the nested classes. instance is the
 * activity whose package info the fragment reads. preferences is captured by the fragment and
 * cleared when a HelpFragment view is created. A HelpFragment held in helpFragment is removed on
 * pause. PrefsFragment loads the preference XML, fills in summaries, rebuilds the frame-rate
 * choices from a stored string, and while resumed cleans up the custom title and refreshes
 * summaries on each change.
 */
package com.evlenex.vhscommon;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evlenex.commonlib.CustomSwitchPreference;
import com.evlenex.vhscamcorder.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PrefScreen extends PreferenceActivity {
   /**
    * Set in onCreate; PrefsFragment.onCreate returns early and adds no preferences while this is
    * null.
    */
   public static PrefScreen instance;
   /**
    * When non-null, onPause removes this fragment and resets the field to null.
    */
   public static HelpFragment helpFragment;
   /**
    * Assigned in PrefsFragment.onCreate and cleared in HelpFragment.onCreateView, so it must be
    * set before a HelpFragment view is created.
    */
   public static SharedPreferences preferences;
   public static View helpView;

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      // Window features must be requested before any content is attached, so this runs ahead of
      // super.onCreate and the fragment transaction.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      super.onCreate(savedInstanceState);
      instance = this;
      helpView = LayoutInflater.from(this).inflate(R.layout.help, null, false);
      this.getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();
   }

   @Override
   public final void onPause() {
      super.onPause();
      if(helpFragment != null) {
         this.getFragmentManager().beginTransaction().remove(helpFragment).commit();
         helpFragment = null;
      }
   }

   @Override
   public final void onResume() {
      super.onResume();
   }

   public static class PrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
      /**
       * Static handle to the fake_date entry, refreshed on each onCreate so that it can be reached
       * without a fragment instance.
       */
      public static EditTextPreference fakeDatePreference;
      /**
       * Summary text for spoof_date: today's date in MM/dd/yyyy when fake_date is empty, otherwise
       * the stored fake_date string.
       */
      public String fakeDate = null;
      public int spoofCounter = 0;

      @Override
      public final void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         if(instance == null) {
            return;
         }

         this.addPreferencesFromResource(R.xml.prefs);
         preferences = this.getPreferenceScreen().getSharedPreferences();
         EditTextPreference debugInfo = (EditTextPreference)this.findPreference("debug_info");
         if(debugInfo != null) {
            debugInfo.setSummary(debugInfo.getText());
         }

         Preference versionPref = this.findPreference("app_vers");
         int index = 0;
         String versionName = "";
         int versionCode;

         // If the package lookup fails, the name stays empty and the code becomes -1, so the
         // summary reads " (-1)".
         try {
            versionName = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
            versionCode = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionCode;
         } catch (PackageManager.NameNotFoundException e) {
            Log.e("PrefScreen", "" + e.getMessage());
            versionCode = -1;
         }

         versionPref.setSummary(versionName + " (" + versionCode + ")");
         EditTextPreference fakeDatePref = (EditTextPreference)this.findPreference("fake_date");
         if(fakeDatePref != null) {
            if(fakeDatePref.getText().toString().equals("")) {
               String today = (new SimpleDateFormat("MM/dd/yyyy", Locale.US)).format(new Date());
               fakeDatePref.setText(today);
               this.fakeDate = today;
            } else {
               this.fakeDate = preferences.getString("fake_date", "");
            }

            fakeDatePref.setSummary(this.fakeDate);
         }

         EditTextPreference titlePref = (EditTextPreference)this.findPreference("custom_title");
         titlePref.setSummary(titlePref.getText());
         ListPreference titlerColorPref = (ListPreference)this.findPreference("titler_color");
         titlerColorPref.setSummary(titlerColorPref.getEntry());
         ListPreference videoFilterPref = (ListPreference)this.findPreference("video_filter");
         videoFilterPref.setSummary(videoFilterPref.getEntry());
         String allRates = preferences.getString("fps_all_rates", "");
         // font_cam chooses which colon-separated rate list is used: index 1 when true, 0
         // otherwise.
         int cameraIndex = preferences.getBoolean("font_cam", false) ? 1 : 0;
         ListPreference fpsPref = (ListPreference)this.findPreference("fps_selection");
         // A stored value of -1 removes the frame-rate choice from recording_stuff entirely.
         // parseInt throws if the stored value is not numeric.
         if(Integer.parseInt(fpsPref.getValue()) == -1) {
            ((PreferenceCategory)this.findPreference("recording_stuff")).removePreference(this.findPreference("fps_selection"));
         } else if(allRates.length() > 0) {
            // Rates are stored per camera, separated by ':', each list separated by ','.
            String[] entries = allRates.split(":")[cameraIndex].split(",");
            // Example: "24,30:30" with font_cam false gives entries 24 and 30 with values "0" and
            // "1", so the stored selection is a list index, not the rate itself.
            int count = entries.length;
            String[] entryValues = new String[count];

            for(; index < count; index++) {
               entryValues[index] = String.valueOf(index);
            }

            fpsPref.setEntries(entries);
            fpsPref.setEntryValues(entryValues);
            fpsPref.setSummary(this.getResources().getString(R.string.SETTINGS_FPS_SELECTION_SUMMARY) + " " + fpsPref.getEntry() + "p");
         }

         fakeDatePreference = (EditTextPreference)this.findPreference("fake_date");
         Preference spoofDatePref = this.findPreference("spoof_date");
         spoofDatePref.setSummary(this.fakeDate);
         spoofDatePref.setOnPreferenceClickListener(new SpoofDateClickListener(this));
         this.findPreference("help").setOnPreferenceClickListener(new HelpClickListener(this));
         this.findPreference("app_vers").setOnPreferenceClickListener(new VersionClickListener(this));
         // Removing the category only hides its entries; their stored values stay in
         // SharedPreferences.
         PreferenceCategory hiddenCategory = (PreferenceCategory)this.findPreference("hidden_prefs");
         this.getPreferenceScreen().removePreference(hiddenCategory);
      }

      /**
       * The listener is registered only between onResume and onPause, so changes made while paused
       * get no summary refresh or title cleanup.
       */
      @Override
      public final void onPause() {
         super.onPause();
         this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
      }

      @Override
      public final void onResume() {
         super.onResume();
         this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
      }

      /**
       * Writing the cleaned title back may call this listener again for custom_title. Cleaning an
       * already cleaned title gives the same text, so it settles after one extra pass.
       */
      @Override
      public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
         if(key != null) {
            SharedPreferences.Editor editor = this.getPreferenceScreen().getSharedPreferences().edit();
            if(key.equals("custom_title")) {
               EditTextPreference titlePref = (EditTextPreference)this.findPreference(key);
               String text = titlePref.getText();
               int length = text.length();
               String title = "";
               if(length > 0) {
                  // Splits on the platform line separator. Empty lines are skipped and add no
                  // newline, and newlines only go between kept lines.
                  String[] lines = text.split(System.getProperty("line.separator"));

                  for(int line = 0; line < lines.length; line++) {
                     if(lines[line].length() != 0) {
                        // Truncate each line to 26 characters and replace non-ASCII characters with '*'.
                        if(lines[line].length() > 26) {
                           lines[line] = lines[line].substring(0, 26);
                        }

                        for(int pos = 0; pos < lines[line].length(); pos++) {
                           // Every char above U+007F becomes '*', so "café" is stored as "caf*".
                           if(lines[line].charAt(pos) > '\u007f') {
                              lines[line] = lines[line].substring(0, pos) + "*" + lines[line].substring(pos + 1);
                           }
                        }

                        title = title + lines[line];
                        // The loop ends at the first kept line whose index, counting skipped empty
                        // lines, is 6 or more, or at the last element. For example, ten filled
                        // lines keep seven.
                        if(line >= 6 || line >= lines.length - 1) {
                           break;
                        }

                        title = title + "\n";
                     }
                  }
               }

               // apply() writes asynchronously. setText then persists the same value and updates
               // the dialog's text.
               editor.putString(key, title);
               editor.apply();
               titlePref.setText(title);
               titlePref.setSummary(title);
            } else if(key.equals("video_filter")) {
               ListPreference videoFilterPref = (ListPreference)this.findPreference(key);
               videoFilterPref.setSummary(videoFilterPref.getEntry());
            } else if(key.equals("fps_selection")) {
               ListPreference fpsPref = (ListPreference)this.findPreference(key);
               fpsPref.setSummary(this.getResources().getString(R.string.SETTINGS_FPS_SELECTION_SUMMARY) + " " + fpsPref.getEntry() + "p");
            } else if(!key.equals("spoof_date") && key.equals("titler_color")) {
               ListPreference titlerColorPref = (ListPreference)this.findPreference(key);
               titlerColorPref.setSummary(titlerColorPref.getEntry());
            }
         }

      }

      @Override
      public final void onViewCreated(View view, Bundle savedInstanceState) {
         super.onViewCreated(view, savedInstanceState);
         // Lets the preference view respect system window insets even though the window is full
         // screen.
         view.setFitsSystemWindows(true);
         view.requestFitSystemWindows();
      }
   }

   /**
    * Fragment showing one clickable image, the box drawable at twice its pixel size, centered in
    * the view.
    */
   public static class HelpFragment extends Fragment {
      public HelpFragment() {
      }

      public HelpFragment(int i) {
      }

      @Override
      public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         // The cast requires the fragment to be attached to a PrefScreen.
         PrefScreen activity = (PrefScreen)this.getActivity();
         ImageView view = new ImageView(activity);
         LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
         layoutParams.gravity = Gravity.CENTER;
         view.setClickable(true);
         view.setVisibility(View.VISIBLE);
         view.setScaleType(ImageView.ScaleType.CENTER);
         BitmapFactory.Options options = new BitmapFactory.Options();
         // Equal source and target densities with inScaled false load the drawable at its raw
         // pixel size. For example, 200x150 is then doubled to 400x300 without filtering.
         options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
         options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
         options.inScaled = false;
         Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.box, options);
         view.setImageBitmap(Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 2, bitmap.getHeight() * 2, false));
         // Showing this screen clears all stored preferences.
         PrefScreen.preferences.edit().clear().commit();
         view.setOnClickListener(new HelpViewClickListener(this, activity));
         return view;
      }

      @Override
      public final void onViewCreated(View view, Bundle savedInstanceState) {
      }
   }
}
