package app.browser;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import com.evlenex.vhscommon.VhsCam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * One class serves three callbacks. owner and payload are cast to a different type in each, so the
 * creator must pair them with the callback that will run. kind only matters in a().
 */
public final class EventStoreTask implements s1.b, a1.b, z0.h_2 {
    public final int kind;

    public final Object owner;
    public final Object payload;

    public EventStoreTask(
            final Object owner,
            final int kind,
            final Object payload_
    ) {
        this.kind    = kind;
        this.owner   = owner;

        this.payload = payload_;
    }

    /**
     * Only acts when task.h() is true. Otherwise nothing is launched and launch_count is left
     * alone.
     */
    @Override
    public void b(final androidx.activity.Task task) {
        final app.camera.ConfigHolder
                manager = (app.camera.ConfigHolder) owner;

        final VhsCam
                activity = (VhsCam) payload;

        if ( task.isSuccessful() ) {
            final t1.b rp = (t1.b) (t1.a_2) task.getResult();
            // Both paths end by resetting launch_count. This path does it at once through an
            // already completed task, the other after the dialog's result arrives.
            if ( rp.b ) {
                final androidx.activity.Task done = new androidx.activity.Task(); // completes immediately
                done.complete();
                done.addListener( new LaunchCountReset() );
            }

            else { // Launch review dialog.
                final Intent intent = new Intent( activity, PlayCoreDialogWrapperActivity.class ) ;
                intent.putExtra("confirmation_intent", rp.a);
                intent.putExtra( "window_flags", activity.getWindow().getDecorView().getWindowSystemUiVisibility() );
                final s1.c_2 source = new s1.c_2();

                final Handler handler = (Handler) manager.second;
                intent.putExtra( "result_receiver", new t1.c_2( handler, source ) );
                activity.startActivity( intent );

                source.a
                        .addListener( new LaunchCountReset() );
            }
        }
    }

    /**
     * Builds a page of at most configuration.b events: first those at bid's own priority, then a
     * top-up from the other priorities, then the stored metadata attached to each.
     */
    @Override
    public Object apply( final Object input ) {
        final z0.j_2
                outer = (z0.j_2) owner;

        final s0.i_2
                bid = (s0.i_2) payload;

        final SQLiteDatabase db = (SQLiteDatabase) input;

        final z0.a_2
                configuration = outer.d;

        ArrayList<z0.b>
                events = outer.d( db, bid, configuration.b );

        // Fill the rest of the page with events of the other priorities
        for ( p0.b p : p0.b.values() )
            if ( p != bid.c ) {
                // The remaining room shrinks as pages fill. For example, a page size of 100 with
                // 60 found asks the next priority for at most 40.
                final int
                        limit = configuration.b - events.size();
                if ( limit <= 0 ) {
                    break;
                }
                final String backendName = bid.a;
                if ( backendName == null ) {
                    throw new NullPointerException( "Null backendName" );
                }
                if ( p == null ) {
                    throw new NullPointerException( "Null priority" );
                }
                final byte[] extras = bid.b;
                events.addAll( outer.d( db, new s0.i_2( backendName, extras, p ), limit ) );
            }

        final HashMap<Long, Set<z0.i_2>>
                hashMap = new HashMap<Long, Set<z0.i_2>>();

        final StringBuilder
                ctx = new StringBuilder();

        // Produces a clause like "event_id IN (7,8,9)".
        ctx.append( "event_id IN (" );

        for ( int i = 0 ; i < events.size() ; i++ ) {
            ctx.append( events.get(i).a );

            if ( i < events.size() - 1 )
                ctx.append( ',' );
        }

        ctx.append( ')' );

        // Load the metadata of the selected events
        Cursor cur = db.query( "event_metadata", new String[] { "event_id", "name", "value" }, ctx.toString(), null, null, null, null );
        // The finally block closes the cursor even if reading a row throws.
        try {
            while ( cur.moveToNext() ) {
                long
                        id = cur.getLong( 0 );

                Set<z0.i_2>
                        s = hashMap.get(id);
                if ( s == null ) {
                    s = new HashSet<z0.i_2>();
                    hashMap.put( id, s) ;
                }

                s.add(
                        new z0.i_2( cur.getString( 1 ), cur.getString( 2 ) )
                );
            }
        }

        finally {
            cur.close();
        }

        for ( ListIterator<z0.b>
              iter = events.listIterator() ; iter.hasNext() ; ) {
            final z0.b e = iter.next();
            final long id = e.a;
            // Events with no metadata rows are kept unchanged.
            if ( !hashMap.containsKey( id ) ) {
                continue;
            }

            final i.p_2
                    p = e.c.c();

            for ( z0.i_2 e2 : (Set<z0.i_2>) hashMap.get( id ) ) {
                p.a( e2.a, e2.b );
            }

            s0.i_2
                    key = e.b;

            s0.h_2
                    payload = p.c();

            // Replacing through the iterator keeps the list order and avoids a
            // ConcurrentModificationException.
            iter.set( new z0.b( id, key, payload ) );
        }

        return events;
    }

    /**
     * kind 1 deletes the given event ids. Any other kind calls e once per map key, with its count
     * and INVALID_PAYLOD.
     */
    @Override
    public Object a() {
        switch ( kind ) {
            case 1 : {
                final y0.j_2
                        outer = (y0.j_2) owner;

                final Iterable
                        payload = (Iterable) this.payload;

                final z0.j_2
                        store = (z0.j_2) outer.c;

                // An empty id list skips the DELETE entirely rather than running it with an empty
                // id set.
                if ( payload.iterator().hasNext() ) {
                    final String sql = "DELETE FROM events WHERE _id in " + z0.j_2.g( payload );
                    store.a().compileStatement( sql ).execute();
                }

                return null;
            }

            default : {
                final HashMap<String, Integer>
                        payload = (HashMap<String, Integer>) this.payload;

                final y0.j_2
                        outer = (y0.j_2) owner;

                for (  Map.Entry<String, Integer> e : payload.entrySet() ) {
                    ( (z0.j_2) outer.i ).e(
                            e.getValue().intValue(),
                            v0.c_2.INVALID_PAYLOD,
                            e.getKey()
                    );
                }

                return null;
            }
        }
    }
}
