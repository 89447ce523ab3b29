/*
 * A click on the spoof-date switch opens a dialog whose one-line field starts with the fragment's
 * fakeDate. The OK handler writes back to three places in turn: fragment.fakeDate, the static
 * fakeDatePreference when one exists, and the switch's summary. Turning the switch off shows no
 * dialog and leaves fakeDate as it was.
 */
package com.evlenex.vhscommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evlenex.commonlib.CustomSwitchPreference;
import com.evlenex.vhscamcorder.DateValidator;
import com.evlenex.vhscamcorder.R;

/**
 * Turning spoof_date on asks for the date to stamp. A date DateValidator accepts becomes fake_date
 * and the switch's summary; a rejected one or cancel keeps the old date.
 */
public final class SpoofDateClickListener implements Preference.OnPreferenceClickListener {
    public final PrefScreen.PrefsFragment fragment;

    public SpoofDateClickListener(PrefScreen.PrefsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(final Preference pref) {
        // The switch has already toggled when this runs, so checked means it was just turned on.
        if (((CustomSwitchPreference) pref).isChecked()) {
            Activity activity = this.fragment.getActivity();
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(R.string.prefs_spoofDateDialog);
            final EditText dateInput = new EditText(activity);
            LinearLayout layout = new LinearLayout(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The margins are raw pixels and are not scaled by screen density.
            params.setMargins(42, 0, 42, 0);
            dateInput.setLayoutParams(params);
            dateInput.setGravity(Gravity.TOP | Gravity.LEFT);
            dateInput.setInputType(671888);
            dateInput.setVerticalScrollBarEnabled(true);
            dateInput.setLines(1);
            dateInput.setMinLines(1);
            dateInput.setMaxLines(1);
            dateInput.setText(this.fragment.fakeDate);
            layout.addView(dateInput, params);
            alert.setView(layout);
            alert.setPositiveButton(R.string.GENERAL_NAV_OK_ITEM_TITLE, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only a valid date replaces fakeDate, so an entry such as 2/30/2001 gets
                    // null, because February 2001 has 28 days, and the old value stays.
                    String date = DateValidator.validate(dateInput.getText().toString());
                    if (date != null) {
                        fragment.fakeDate = date;
                    }
                    // The preference is static and may be null, and then only the summary shows
                    // the date.
                    if (PrefScreen.PrefsFragment.fakeDatePreference != null) {
                        PrefScreen.PrefsFragment.fakeDatePreference.setText(fragment.fakeDate);
                    }
                    // The summary is set even after a rejected entry, so it shows the date still
                    // in force.
                    pref.setSummary(fragment.fakeDate);
                }
            });
            alert.setNegativeButton(R.string.GENERAL_NAV_CANCEL_ITEM_TITLE, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel changes nothing, and the switch stays checked.
                    dialog.cancel();
                }
            });
            alert.show();
        }
        // Returning false leaves the click unhandled, so the preference's own click handling still
        // runs.
        return false;
    }
}
