/*
 * Wraps the activity's reportFullyDrawn call as a Producer whose produce() reports it and returns
 * null.
 */
package androidx.activity;

import functions.Producer;

public final class FullyDrawnProducer implements Producer {
    public final m_2 activity;

    public FullyDrawnProducer(m_2 activity) {
        this.activity = activity;
    }

    @Override
    public final Object produce() {
        activity.reportFullyDrawn();
        return null;
    }
}
