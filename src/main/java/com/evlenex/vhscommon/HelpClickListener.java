/*
 * Each click on the help preference fills the shared static PrefScreen.helpView with the HTML help
 * string, pads it, wraps it in a new white ScrollView and adds that to the activity's content
 * view. The close button's listener is set again on each click and undoes this by walking up from
 * the button, so it depends on the exact nesting built here.
 */
package com.evlenex.vhscommon;

import android.preference.Preference;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evlenex.vhscamcorder.R;

/**
 * Shows PrefScreen.helpView (R.layout.help) in a white ScrollView over the settings list; its
 * close button takes it away again.
 */
public final class HelpClickListener implements Preference.OnPreferenceClickListener {
    public final PrefScreen.PrefsFragment fragment;

    public HelpClickListener(PrefScreen.PrefsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // The view is static and reused across clicks, and a view can have only one parent, so the
        // close button must detach it before the next click adds it again.
        final View helpView = PrefScreen.helpView;
        TextView helpText = (TextView) helpView.findViewById(R.id.help_text);
        Button helpClose = (Button) helpView.findViewById(R.id.help_close);
        ScrollView scroll = new ScrollView(this.fragment.getActivity());
        ViewGroup.LayoutParams scrollParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        scroll.setBackgroundColor(0xFFFFFFFF);
        helpClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button sits two levels below helpView: its third ancestor is the ScrollView,
                // its fourth the content view.
                ViewGroup content = (ViewGroup) view.getParent().getParent().getParent().getParent();
                ViewGroup scroller = (ViewGroup) view.getParent().getParent().getParent();
                scroller.removeView(helpView);
                content.removeView(scroller);
            }
        });
        if (helpText != null) {
            helpText.setText(Html.fromHtml(this.fragment.getString(R.string.help_string)));
        }
        // This converts 18 dp to pixels, so at density 2.0 the padding is 36 px on each side.
        int padding = (int) (18.0f * this.fragment.getResources().getDisplayMetrics().density);
        helpView.setPadding(padding, padding, padding, padding);
        scroll.addView(helpView);
        ((ViewGroup) this.fragment.getActivity().findViewById(android.R.id.content)).addView(scroll, scrollParams);
        return true;
    }
}
