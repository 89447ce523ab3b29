package androidx.activity;

import functions.Producer;

/**
 * Reports the activity as fully drawn and always produces null.
 */
public final class d implements Producer {
    public final m_2 a;

    public d(m_2 activity) {
        this.a = activity;
    }

    @Override
    public final Object produce() {
        a.reportFullyDrawn();
        return null;
    }
}
