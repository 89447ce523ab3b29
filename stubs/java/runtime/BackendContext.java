// Stand-in for datatransport TransportContext value (compile-only).
package runtime;

/**
 * Compares by identity here; datatransport's TransportContext compares by value.
 */
public class BackendContext {
    public final String backendName;
    public final byte[] extras;
    public final transport.Priority priority;

    public BackendContext(String backendName, byte[] extras, transport.Priority priority) {
        this.backendName = backendName;
        this.extras = extras;
        this.priority = priority;
    }
}
