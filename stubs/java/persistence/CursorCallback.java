// Stand-in for datatransport SQLiteEventStore metrics cursor function (compile-only).
package persistence;

import java.util.Map;

public class CursorCallback {
    public CursorCallback(EventStore store, Map counts, androidx.emoji2.text.QuadHolder builder, int kind) {}
}
