// Stand-in for datatransport SQLiteEventStore (compile-only).
package persistence;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Returns null or empty and stores nothing, unlike SQLiteEventStore.
 */
public class EventStore {
    public common.WallClock clock;
    public EventStoreConfig config;

    public SQLiteDatabase getDatabase() { return null; }

    public static Object withCursor(Cursor cursor, CursorCallback callback) { return null; }

    public Object inTransaction(CleanupTransaction transaction) { return null; }

    public ArrayList<PersistedEvent> loadEvents(SQLiteDatabase db, runtime.BackendContext context, int limit) { return new ArrayList<>(); }

    public static String idList(Iterable ids) { return "()"; }

    public void recordDropped(long count, DropReason reason, String logSource) {}
}
