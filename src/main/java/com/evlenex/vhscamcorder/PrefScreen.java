/*
 * Runs the app's settings screen: the activity goes full screen, inflates a shared help layout,
 * and puts a preference fragment over its whole content area. The fragment loads preferences from
 * XML and fills in summaries for the version, date, title and filter. It also wires click handlers
 * for a date dialog, a help overlay and a hidden reset. While resumed it listens for preference
 * changes to reshape the custom title and refresh the filter summary. Static fields carry state
 * between the activity and its nested fragments: the preferences object, the activity context, the
 * help view and the current reset fragment.
 */
package com.evlenex.vhscamcorder;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.text.Html;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PrefScreen extends PreferenceActivity {

	/**
	 * Assigned in the settings fragment's onCreate and later used by the reset fragment to clear
	 * every stored value; static so the nested static fragments can reach it.
	 */
	private static SharedPreferences prefs;
	private boolean maxBrightness = false;
	/**
	 * Static so the nested fragments can cast it back to PrefScreen; it must be set before the
	 * settings fragment is created, since that fragment bails out when it is null.
	 */
	private static android.content.Context activityContext;
	private WindowManager.LayoutParams windowParams;
	/**
	 * Inflated once per activity creation and reused by every help tap, which wraps this same view
	 * in a new ScrollView.
	 */
	private static View helpView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//...then remove window title
	    requestWindowFeature(Window.FEATURE_NO_TITLE);getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		activityContext = this;
		
        if (this.maxBrightness) {
            this.windowParams = getWindow().getAttributes();

            this.windowParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            getWindow().setAttributes(this.windowParams);
        }
        
        // Null root and attachToRoot false leave the view without a parent until the help handler
        // adds it to a scroll view.
        helpView = LayoutInflater.from(activityContext).inflate(R.layout.help, null, false);
        
        // Replacing android.R.id.content makes the settings fragment fill the visible screen.
        this.getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Dropping the reset overlay on pause means returning to the activity shows the settings
		// list again, and the nulled static lets five more taps create a fresh overlay.
		if(resetFragment != null) {
			getFragmentManager().beginTransaction().remove(resetFragment).commit();
			resetFragment = null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Non-null only while the reset overlay is added; shared by the activity's onPause, the
	 * version tap handler and the overlay's own click.
	 */
	private static ResetFragment resetFragment;
	
   public static class SettingsFragment extends PreferenceFragment implements OnSharedPreferenceChangeListener {

       /**
        * Date text shown in both the date switch summary and the stored preference; the dialog's
        * OK button replaces it only when validation returns non-null.
        */
       private String fakeDate = null;
       private static EditTextPreference fakeDatePref;
       /**
        * Counts taps on the version row and goes back to zero on the fifth, so every fifth tap
        * opens the reset overlay.
        */
       private int versionTapCount = 0;
       
       @Override
       public void onCreate(Bundle savedInstanceState) {
           super.onCreate(savedInstanceState);
           
           // Without the activity context the casts and package lookups below cannot run, so the
           // fragment returns with an empty screen.
           if(activityContext == null)
        	   return;
           
           this.addPreferencesFromResource(R.xml.prefs);
           prefs = getPreferenceScreen().getSharedPreferences();
           
        	//Populate the app version
        	Preference appVers = findPreference("app_vers");
            String ver = "";
            int vers = -1;
        	// If the package lookup fails, ver stays empty and vers stays -1, so the summary reads
        	// " (-1)".
        	try {
        		ver = activityContext.getPackageManager().getPackageInfo(activityContext.getPackageName(), 0).versionName;
        		vers = activityContext.getPackageManager().getPackageInfo(activityContext.getPackageName(), 0).versionCode;
        	} catch (PackageManager.NameNotFoundException nnfe) {
				Log.e("PrefScreen", nnfe.getMessage()); 
			}
        	appVers.setSummary(ver+" ("+vers+")");
    		
       	 //Right now, only check if there is no date set
           EditTextPreference datePref = (EditTextPreference)this.findPreference("fake_date");
           // With no stored date, today's date is formatted as two-digit month, two-digit day and
           // four-digit year separated by slashes; setText also stores it.
           if(datePref.getText().toString().equals("")) {
               Date d = new Date();
               SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
               String sDate = sdf.format(d);
               datePref.setText(sDate);
               fakeDate = sDate;
           }
           else {
           		fakeDate = prefs.getString("fake_date", "");
           }
          	datePref.setSummary(fakeDate);
          	
           	EditTextPreference titlePref = (EditTextPreference)this.findPreference("custom_title");
           	// The AllCaps filter upper-cases text as it is typed; the change listener upper-cases
           	// it again when saving.
           	titlePref.getEditText().setFilters(new InputFilter[] { new InputFilter.AllCaps()});
          	
          	titlePref.setSummary(titlePref.getText().toString());
            
          	ListPreference videoFilter = (ListPreference)this.findPreference("video_filter");
         	// The filter value is stored as a string index into the entries, so "2" shows the
         	// third entry; a non-numeric value would throw NumberFormatException.
         	int filterIndex = Integer.parseInt(prefs.getString("video_filter", "0"));
         	videoFilter.setSummary(videoFilter.getEntries()[filterIndex]);
         	
          	fakeDatePref = (EditTextPreference)this.findPreference("fake_date");
          	CustomSwitchPreference spoofDate = (CustomSwitchPreference)this.findPreference("spoof_date");
          	
          	spoofDate.setSummary(fakeDate);
          	spoofDate.setOnPreferenceClickListener(new OnPreferenceClickListener() {
          		
                   @Override
                   public boolean onPreferenceClick(final Preference pref) {
                   	// The date dialog opens only when the switch reads as checked at click time,
                   	// so turning it off just toggles without prompting.
                   	if(((CustomSwitchPreference)pref).isChecked()) {
	                   		
	                   final PrefScreen thisActivity = (PrefScreen)activityContext;
	                   final AlertDialog.Builder alert = new AlertDialog.Builder(thisActivity);
	                   alert.setTitle(R.string.prefs_spoofDateDialog);
	
	                   final EditText dateInput = new EditText(thisActivity);
	                   
	                   final LinearLayout layout = new LinearLayout(thisActivity);
	                   LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
	       			     LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	       			   params.setMargins(42, 0, 42, 0);
	       			   dateInput.setLayoutParams(params);

	       			   dateInput.setGravity(Gravity.TOP | Gravity.LEFT);
	       			 dateInput.setInputType(671888);
	       			 dateInput.setVerticalScrollBarEnabled(true);
	       			 dateInput.setLines(1);
	       			 dateInput.setMinLines(1);
	       			 dateInput.setMaxLines(1);
	       			   
	       			 dateInput.setText(fakeDate);
	       			   
	       			   layout.addView(dateInput, params);
	       			   alert.setView(layout);
	                   
	                   alert.setPositiveButton(R.string.common_okay, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						 	// A null result keeps the previous fakeDate, which is still written
						 	// back to the preference and summary, so rejected input leaves the
						 	// date unchanged.
						 	String date = DateValidator.validate(dateInput.getText().toString());
	                   	 	if(date != null)
	                			fakeDate = date;
		                    
	                   	 	if(fakeDatePref != null)
	                   	 		fakeDatePref.setText(fakeDate);
	                    
	                   	 	pref.setSummary(fakeDate);
	                   }});
	
	                   	alert.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface wD, int whichButton) {
			                    wD.cancel();
			                }});
	                   	alert.show();
                   	}
                   return false;
               }});
          	
          	//Remove the slow shutter option
          	((PreferenceCategory)this.findPreference("recording_stuff")).removePreference(this.findPreference("slow_shutter_off"));
          	
          	this.findPreference("help").setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					//Build the help overlay from the help view
					TextView helpText = (TextView)helpView.findViewById(R.id.help_text);
					Button helpClose = (Button)helpView.findViewById(R.id.help_close);
					
					// A new white ScrollView is built on each tap so the help text covers the
					// settings list beneath it.
					final ScrollView scroll = new ScrollView(getActivity());
				    LinearLayout.LayoutParams scrollerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				    scroll.setBackgroundColor(0xFFFFFFFF);

					helpClose.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							// The button's parent sits directly inside helpView, so the third
							// ancestor is the ScrollView holding helpView and the fourth is the
							// content frame; helpView is detached first so a later tap can add it
							// to a new ScrollView.
							ViewGroup wheee = ((ViewGroup)view.getParent().getParent().getParent().getParent());
							ViewGroup woo = ((ViewGroup)view.getParent().getParent().getParent());
									
							woo.removeView(helpView);
							wheee.removeView(woo);
						}
					});
					
					if(helpText != null) 
						helpText.setText(Html.fromHtml(getString(R.string.help_string)));	
					
					// Converts 18 dp to pixels, e.g. a density of 2.0 gives 36 pixels of padding
					// on every side.
					int padding = (int)(18.0f * getResources().getDisplayMetrics().density);
					helpView.setPadding(padding, padding, padding, padding);
					
					// helpView must have no parent here; closing the overlay detaches it, which is
					// what allows it to be added again.
					scroll.addView(helpView);
					((ViewGroup)getActivity().findViewById(android.R.id.content)).addView(scroll, scrollerParams);
					
					return true;
				}
			});
          	
          	this.findPreference("app_vers").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					versionTapCount++;
					// Taps one to four only count up; the fifth adds the overlay on top of the
					// settings content and starts the count over.
					if(versionTapCount == 5) {
						versionTapCount = 0;
						
						resetFragment = new ResetFragment();
						((PrefScreen)activityContext).getFragmentManager().beginTransaction().add(android.R.id.content, resetFragment).commit();
					}
					
					return true;
				}
			});
          	
          	//Remove remaining pref category (hidden ones)
          	((PreferenceCategory)this.findPreference("hidden_prefs")).removeAll();
         	
       }

       @Override
       public void onPause() {
           super.onPause();
           // The change listener is registered only between onResume and onPause, so edits made
           // while paused are not reshaped by it.
           getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
       }

       @Override
       public void onResume() {
           super.onResume();
           getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
       }

       @Override
       public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
       	
       	SharedPreferences.Editor editor = getPreferenceScreen().getSharedPreferences().edit();
       	
       	if(key.equals("custom_title")) {
       		EditTextPreference titlePref = (EditTextPreference)this.findPreference(key);
       		// Title rules: upper-case the text, skip empty lines, cut each line to 26 characters
       		// and keep at most the first seven array entries, joined with newlines.
       		String val = titlePref.getText().toString().toUpperCase();
       		
       		//Remove extra lines, lines over the 26 character limit, and drop anything
       		// after the 7th line
       		if(val.length() > 0) {
	       		String[] newStr = val.split(System.getProperty("line.separator"));
	       		StringBuilder sb = new StringBuilder();
	       		for(int q=0;q<newStr.length;q++) {
	       			// Skipped blank lines still advance q, so they use up one of the seven slots;
	       			// e.g. "AB", "", "CD" becomes "AB\nCD".
	       			if(newStr[q].length() == 0) continue;
	                
	       			if(newStr[q].length() > 26)
	       				newStr[q] = newStr[q].substring(0, 26);
	                
	       			sb.append(newStr[q]);
	       			// No newline follows the entry at index 6 or the last entry, and the loop
	       			// stops there.
	       			if(q < 6 && q < newStr.length-1)
	       				sb.append("\n");
	       			else
	       				break;
	       		}
       		
       			val = sb.toString();
       		}
       		else {
       			val = "";
       		}
       		
       		// Writing a changed value calls this listener again for the same key; that second pass
       		// yields the same text, so the stored value settles.
       		editor.putString(key, val);
       		editor.commit();
            
       		titlePref.setText(val);
       		titlePref.setSummary(val);
            
       	}
       	else if(key.equals("video_filter")) {
       		ListPreference filter = (ListPreference)this.findPreference(key);
       		
	      	 // Reads the new value from the ListPreference rather than the passed preferences;
	      	 // both hold the same index after the change.
	      	 int filterIndex = Integer.parseInt(filter.getValue());
	      	 filter.setSummary(filter.getEntries()[filterIndex]);
       	}
       	else if(key.equals("spoof_date")) {
       		
       }	
       }
   }
   
   /**
    * Full-screen clickable image shown after five version taps; creating its view wipes all
    * preferences, and tapping it restarts the settings activity.
    */
   public static class ResetFragment extends Fragment {
	   
	   @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
	
		   final PrefScreen activity = (PrefScreen)getActivity();
		   
		   ImageView retView = new ImageView(activity);
		   
		   LinearLayout.LayoutParams retViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		   retViewParams.gravity = Gravity.CENTER;
		   retView.setClickable(true);
		   retView.setVisibility(View.VISIBLE);
		   retView.setScaleType(ScaleType.CENTER);
		   
		   BitmapFactory.Options options = new BitmapFactory.Options();
		   // Equal densities and inScaled false decode the box image at its raw pixel size instead
		   // of scaling it for the screen.
		   options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
		   options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
		   options.inScaled = false;
		   Bitmap flat = BitmapFactory.decodeResource(getResources(), R.drawable.box, options);
		   
		   int newWidth = flat.getWidth() * 2;
		   int newHeight = flat.getHeight() * 2;
		   
		   // Doubles each side without filtering so pixel edges stay hard, e.g. 100 by 50 becomes
		   // 200 by 100.
		   flat = Bitmap.createScaledBitmap(flat, newWidth, newHeight, false);
		   retView.setImageBitmap(flat);
		   
		   // The wipe happens as soon as the overlay's view is built, before any tap, so reaching
		   // the overlay is enough to reset every setting.
		   prefs.edit().clear().commit();
		   
		   retView.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	//Remove the overlay and restart the settings screen
			    	activity.getFragmentManager().beginTransaction().remove(resetFragment).commit();
			    	resetFragment = null;
			    	
			    	// Starting a new instance and finishing this one with no transition reloads
			    	// the screen so it shows the cleared defaults.
			    	startActivity(new Intent(activity, PrefScreen.class));
	            	activity.overridePendingTransition(0, 0);
	            	activity.finish();
			     }
			});
		   
		   return retView;
	   }
   }
}
