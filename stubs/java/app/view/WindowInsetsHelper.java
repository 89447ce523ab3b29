// Stand-in for androidx.core ViewCompat.setOnApplyWindowInsetsListener, handed to the platform.
package app.view;

import android.view.View;

import view.InsetsListener;
import view.WindowInsetsWrapper;

public final class WindowInsetsHelper {
    public static void setOnApplyWindowInsetsListener(View view, InsetsListener listener) {
        view.setOnApplyWindowInsetsListener(listener == null ? null
                : (v, insets) -> listener.onApplyInsets(v, WindowInsetsWrapper.wrap(insets)).unwrap());
    }
}
