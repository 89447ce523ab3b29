// Stand-in for androidx.core ViewCompat reflection field cache (unused, stays null).
package app.view;

import java.lang.reflect.Field;

public final class FieldCache {
    public static Field cachedField;
}
