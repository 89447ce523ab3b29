// Stand-in for androidx.core WindowInsetsCompat.Impl: insets by type mask from the platform.
package view;

import android.graphics.Insets;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import graphics.InsetValues;

public final class WindowInsetsImpl {
    final WindowInsets platform;

    WindowInsetsImpl(WindowInsets platform) {
        this.platform = platform;
    }

    /** typeMask uses the WindowInsets.Type bits (7 = system bars, 128 = display cutout). */
    public InsetValues getInsets(int typeMask) {
        if (Build.VERSION.SDK_INT >= 30) {
            Insets i = platform.getInsets(typeMask);
            return new InsetValues(i.left, i.top, i.right, i.bottom);
        }
        if (typeMask == 128) {
            DisplayCutout c = Build.VERSION.SDK_INT >= 28 ? platform.getDisplayCutout() : null;
            return c == null ? new InsetValues(0, 0, 0, 0)
                    : new InsetValues(c.getSafeInsetLeft(), c.getSafeInsetTop(), c.getSafeInsetRight(), c.getSafeInsetBottom());
        }
        return new InsetValues(platform.getSystemWindowInsetLeft(), platform.getSystemWindowInsetTop(),
                platform.getSystemWindowInsetRight(), platform.getSystemWindowInsetBottom());
    }
}
