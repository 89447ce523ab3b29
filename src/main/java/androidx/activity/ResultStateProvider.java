/*
 * Saves the activity's result registry into a Bundle: registered request codes and keys as two
 * lists copied back to back from the same map, launched keys, and pending results.
 */
package androidx.activity;

import android.os.Bundle;

import androidx.activity.result.ResultRegistry;

import savedstate.StateProvider;

import java.util.ArrayList;

public final class ResultStateProvider implements StateProvider {
    public final m_2 activity;

    public ResultStateProvider(m_2 activity) {
        this.activity = activity;
    }

    @Override
    public final Bundle saveState() {
        Bundle bundle = new Bundle();
        ResultRegistry registry = activity.k;
        registry.getClass();
        bundle.putIntegerArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_RCS", new ArrayList(registry.b.values()));
        bundle.putStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS", new ArrayList(registry.b.keySet()));
        bundle.putStringArrayList("KEY_COMPONENT_ACTIVITY_LAUNCHED_KEYS", new ArrayList(registry.d));
        // Saves a clone of g, so later additions to or removals from g do not change the saved
        // Bundle.
        bundle.putBundle("KEY_COMPONENT_ACTIVITY_PENDING_RESULT", (Bundle) registry.g.clone());
        return bundle;
    }
}
