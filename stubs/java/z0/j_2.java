// Stand-in for datatransport SQLiteEventStore (compile-only).
package z0;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class j_2 {
    public a_2 d;

    public ArrayList<b> d(SQLiteDatabase db, s0.i_2 context, int limit) { return new ArrayList<>(); }

    public SQLiteDatabase a() { return null; }

    public static String g(Iterable ids) { return "()"; }

    public void e(long count, v0.c_2 reason, String logSource) {}
}
