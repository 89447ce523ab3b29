/*
 * Taps on the version preference are counted in the fragment's spoofCounter. Each fifth tap
 * creates a new HelpFragment, keeps it in the static PrefScreen.helpFragment and adds it over the
 * content view through PrefScreen.instance.
 */
package com.evlenex.vhscommon;

import android.preference.Preference;

/**
 * The fifth tap on the version entry shows the reset screen (PrefScreen.HelpFragment).
 */
public final class VersionClickListener implements Preference.OnPreferenceClickListener {
    public final PrefScreen.PrefsFragment fragment;

    public VersionClickListener(PrefScreen.PrefsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        this.fragment.spoofCounter++;
        if (this.fragment.spoofCounter == 5) {
            // Resetting the count lets taps ten, fifteen and so on trigger it again.
            this.fragment.spoofCounter = 0;
            PrefScreen.helpFragment = new PrefScreen.HelpFragment();
            PrefScreen.instance.getFragmentManager().beginTransaction().add(android.R.id.content, PrefScreen.helpFragment).commit();
        }
        return true;
    }
}
