package com.evlenex.vhscamcorder;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The older settings screen's switch. It extends the newer one, so the one prefs.xml (which names
 * this class) fits both screens' casts.
 */
public class CustomSwitchPreference extends com.evlenex.commonlib.CustomSwitchPreference {
    public CustomSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
