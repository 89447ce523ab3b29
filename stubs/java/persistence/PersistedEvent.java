// Stand-in for datatransport PersistedEvent (compile-only).
package persistence;

public class PersistedEvent {
    public final long id;
    public final runtime.BackendContext context;
    public final runtime.Event event;

    public PersistedEvent(long id, runtime.BackendContext context, runtime.Event event) {
        this.id = id;
        this.context = context;
        this.event = event;
    }
}
