// Stand-in for datatransport TransportContext value (compile-only).
package runtime;

public class BackendContext {
    public BackendContext(String backendName, byte[] extras, transport.Priority priority) {}
}
