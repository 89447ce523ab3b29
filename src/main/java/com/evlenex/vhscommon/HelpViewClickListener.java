package com.evlenex.vhscommon;

import android.content.Intent;
import android.view.View;

/**
 * A tap on the reset screen removes it and restarts the settings screen on the cleared settings.
 */
public final class HelpViewClickListener implements View.OnClickListener {
    public final PrefScreen.HelpFragment fragment;
    public final PrefScreen activity;

    public HelpViewClickListener(PrefScreen.HelpFragment fragment, PrefScreen activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.getFragmentManager().beginTransaction().remove(PrefScreen.helpFragment).commit();
        PrefScreen.helpFragment = null;
        this.fragment.startActivity(new Intent(this.activity, PrefScreen.class));
        this.activity.overridePendingTransition(0, 0);
        this.activity.finish();
    }
}
