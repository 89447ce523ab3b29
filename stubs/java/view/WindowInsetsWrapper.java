// Stand-in for androidx.core WindowInsetsCompat around the platform WindowInsets.
package view;

import android.view.WindowInsets;

public final class WindowInsetsWrapper {
    public final WindowInsetsImpl impl;

    private WindowInsetsWrapper(WindowInsets insets) {
        this.impl = new WindowInsetsImpl(insets);
    }

    /**
     * No null check here, unlike androidx toWindowInsetsCompat, which throws on null insets.
     */
    public static WindowInsetsWrapper wrap(WindowInsets insets) {
        return new WindowInsetsWrapper(insets);
    }

    public WindowInsets unwrap() {
        return impl.platform;
    }
}
