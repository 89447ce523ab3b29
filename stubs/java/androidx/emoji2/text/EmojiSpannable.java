// Stand-in for emoji2 UnprecomputeTextOnModificationSpannable (compile-only).
package androidx.emoji2.text;

import android.text.Spannable;

public class EmojiSpannable {
    public EmojiSpannable(Spannable text) {}

    /**
     * Ignores the span here; emoji2's wrapper sets it on the wrapped Spannable.
     */
    public void setSpan(Object span, int start, int end, int flags) {}
}
