// Stand-in for appcompat async typeface callback (compile-only).
package widget;

import android.graphics.Typeface;

public interface TypefaceReceiver {
    void onTypefaceLoaded(Typeface typeface);
}
