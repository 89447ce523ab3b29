// Stand-in for datatransport CCT backend request holder (compile-only).
package androidx.activity.result;

public class TransportRequest {
    public Object apiKey;
    public Object url;
    public Object body;

    public void schedule(runtime.BackendContext context, int attempt, boolean force) {}
}
