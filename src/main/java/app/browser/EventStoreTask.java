/*
 * Bundles three callbacks in one class. One is a task listener that starts the review dialog
 * activity. The second pages stored events and their metadata out of SQLite. The third either
 * deletes event rows by id or records dropped-event counts. Each callback reads owner and payload
 * through fixed casts, so a wrong pair fails with ClassCastException when that callback runs. Both
 * successful review outcomes attach LaunchCountReset, which writes -1 to launch_count.
 */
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
 * creator must pair them with the callback that will run. kind only matters in execute().
 */
public final class EventStoreTask implements tasks.TaskListener, persistence.CriticalSection, persistence.StoreFunction {
    public final int kind;

    /**
     * owner is a ConfigHolder in onComplete, an EventStore in apply and an Uploader in execute;
     * payload is a VhsCam, a BackendContext, or an id Iterable for kind 1 and a name-to-count
     * HashMap for other kinds.
     */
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
     * Only acts when task.isSuccessful() is true. Otherwise nothing is launched and launch_count is
     * left alone.
     */
    @Override
    public void onComplete(final androidx.activity.Task task) {
        final app.camera.ConfigHolder
                manager = (app.camera.ConfigHolder) owner;

        final VhsCam
                activity = (VhsCam) payload;

        if ( task.isSuccessful() ) {
            final review.ReviewFlowInfo rp = (review.ReviewFlowInfo) task.getResult();
            // A no-op flow still resets launch_count through an already completed task, so both
            // successful outcomes run the same listener.
            if ( rp.noOp ) {
                final androidx.activity.Task done = new androidx.activity.Task(); // completes immediately
                done.complete();
                done.addListener( new LaunchCountReset() );
            }

            else { // Launch review dialog.
                final Intent intent = new Intent( activity, PlayCoreDialogWrapperActivity.class ) ;
                intent.putExtra("confirmation_intent", rp.flowIntent);
                // The window flags carry the activity's current system UI visibility over to the
                // dialog activity.
                intent.putExtra( "window_flags", activity.getWindow().getDecorView().getWindowSystemUiVisibility() );
                final tasks.TaskSource source = new tasks.TaskSource();

                final Handler handler = (Handler) manager.second;
                intent.putExtra( "result_receiver", new review.ReviewResultReceiver( handler, source ) );
                activity.startActivity( intent );

                // LaunchCountReset is attached to source.task, so it runs when that task completes
                // rather than at launch.
                source.task
                        .addListener( new LaunchCountReset() );
            }
        }
    }

    /**
     * Builds a page of at most configuration.loadBatchSize events: first those at bid's own priority,
     * then a top-up from the other priorities, then the stored metadata attached to each.
     */
    @Override
    public Object apply( final Object input ) {
        final persistence.EventStore
                outer = (persistence.EventStore) owner;

        final runtime.BackendContext
                bid = (runtime.BackendContext) payload;

        final SQLiteDatabase db = (SQLiteDatabase) input;

        final persistence.EventStoreConfig
                configuration = outer.config;

        ArrayList<persistence.PersistedEvent>
                events = outer.loadEvents( db, bid, configuration.loadBatchSize );

        // Fill the rest of the page with events of the other priorities
        for ( transport.Priority p : transport.Priority.values() )
            if ( p != bid.priority ) {
                // limit is what the page still lacks, e.g. a batch size of 10 with 7 loaded asks
                // the next priority for 3; a full page stops the loop.
                final int
                        limit = configuration.loadBatchSize - events.size();
                if ( limit <= 0 ) {
                    break;
                }
                final String backendName = bid.backendName;
                // These checks run before a BackendContext is built for priority p and fail fast
                // with a named NullPointerException.
                if ( backendName == null ) {
                    throw new NullPointerException( "Null backendName" );
                }
                if ( p == null ) {
                    throw new NullPointerException( "Null priority" );
                }
                final byte[] extras = bid.extras;
                // The copied context keeps bid's backend name and extras and swaps only the
                // priority.
                events.addAll( outer.loadEvents( db, new runtime.BackendContext( backendName, extras, p ), limit ) );
            }

        final HashMap<Long, Set<persistence.EventMetadata>>
                hashMap = new HashMap<Long, Set<persistence.EventMetadata>>();

        final StringBuilder
                ctx = new StringBuilder();

        // The selection lists every loaded id inline, e.g. ids 4, 9 and 12 give event_id IN
        // (4,9,12); the ids are longs, so no quoting is needed.
        ctx.append( "event_id IN (" );

        for ( int i = 0 ; i < events.size() ; i++ ) {
            ctx.append( events.get(i).id );

            if ( i < events.size() - 1 )
                ctx.append( ',' );
        }

        ctx.append( ')' );

        // Load the metadata of the selected events
        Cursor cur = db.query( "event_metadata", new String[] { "event_id", "name", "value" }, ctx.toString(), null, null, null, null );
        try {
            // Rows are grouped per event id into sets, and a set is created the first time an id
            // appears.
            while ( cur.moveToNext() ) {
                long
                        id = cur.getLong( 0 );

                Set<persistence.EventMetadata>
                        s = hashMap.get(id);
                if ( s == null ) {
                    s = new HashSet<persistence.EventMetadata>();
                    hashMap.put( id, s) ;
                }

                s.add(
                        new persistence.EventMetadata( cur.getString( 1 ), cur.getString( 2 ) )
                );
            }
        }

        finally {
            // The cursor closes in finally, so an exception while reading does not leak it.
            cur.close();
        }

        for ( ListIterator<persistence.PersistedEvent>
              iter = events.listIterator() ; iter.hasNext() ; ) {
            final persistence.PersistedEvent e = iter.next();
            final long id = e.id;
            // Events without metadata stay as loaded; the others are rebuilt with their metadata
            // added and replaced in place, keeping id, context and page order.
            if ( !hashMap.containsKey( id ) ) {
                continue;
            }

            final runtime.EventBuilder
                    p = e.event.toBuilder();

            for ( persistence.EventMetadata e2 : hashMap.get( id ) ) {
                p.addMetadata( e2.name, e2.value );
            }

            runtime.BackendContext
                    key = e.context;

            runtime.Event
                    payload = p.build();

            iter.set( new persistence.PersistedEvent( id, key, payload ) );
        }

        return events;
    }

    /**
     * kind 1 deletes the given event ids. Any other kind calls recordDropped once per map key, with
     * its count and INVALID_PAYLOD.
     */
    @Override
    public Object execute() {
        switch ( kind ) {
            case 1 : {
                final upload.Uploader
                        outer = (upload.Uploader) owner;

                final Iterable
                        payload = (Iterable) this.payload;

                final persistence.EventStore
                        store = (persistence.EventStore) outer.eventStore;

                // The empty check means an empty id list produces no DELETE statement at all.
                if ( payload.iterator().hasNext() ) {
                    final String sql = "DELETE FROM events WHERE _id in " + persistence.EventStore.idList( payload );
                    // The statement runs on the store's own database rather than on a handle
                    // passed in.
                    store.getDatabase().compileStatement( sql ).execute();
                }

                return null;
            }

            default : {
                final HashMap<String, Integer>
                        payload = (HashMap<String, Integer>) this.payload;

                final upload.Uploader
                        outer = (upload.Uploader) owner;

                for (  Map.Entry<String, Integer> e : payload.entrySet() ) {
                    ( (persistence.EventStore) outer.metricsStore ).recordDropped(
                            e.getValue().intValue(),
                            persistence.DropReason.INVALID_PAYLOD,
                            e.getKey()
                    );
                }

                return null;
            }
        }
    }
}
