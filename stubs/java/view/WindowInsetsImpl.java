// Stand-in for androidx.core WindowInsetsCompat.Impl: insets by type mask from the platform.
package view;

import android.graphics.Insets;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

public final class WindowInsetsImpl {
    final WindowInsets platform;

    WindowInsetsImpl(WindowInsets platform) {
        this.platform = platform;
    }

    /** typeMask uses the WindowInsets.Type bits (7 = system bars, 128 = display cutout). */
    public Insets getInsets(int typeMask) {
        if (Build.VERSION.SDK_INT >= 30) {
            return platform.getInsets(typeMask);
        }
        if (typeMask == 128) {
            DisplayCutout c = Build.VERSION.SDK_INT >= 28 ? platform.getDisplayCutout() : null;
            return c == null ? Insets.NONE
                    : Insets.of(c.getSafeInsetLeft(), c.getSafeInsetTop(), c.getSafeInsetRight(), c.getSafeInsetBottom());
        }
        // Below API 30, any mask other than the cutout alone, even 2 or 7|128, gets every
        // system-window side. androidx instead combines each requested type separately.
        return Insets.of(platform.getSystemWindowInsetLeft(), platform.getSystemWindowInsetTop(),
                platform.getSystemWindowInsetRight(), platform.getSystemWindowInsetBottom());
    }
}
