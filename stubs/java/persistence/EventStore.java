// Stand-in for datatransport SQLiteEventStore (compile-only).
package persistence;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class EventStore {
    public common.WallClock clock;
    public z0.a_2 config;

    public SQLiteDatabase getDatabase() { return null; }

    public static Object withCursor(Cursor cursor, CursorCallback callback) { return null; }

    public Object inTransaction(CleanupTransaction transaction) { return null; }
}
