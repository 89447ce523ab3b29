// Stand-in for androidx.core font request result (compile-only).
package callback;

import android.graphics.Typeface;

public class FontResult {
    public int status;
    public Typeface typeface;
}
