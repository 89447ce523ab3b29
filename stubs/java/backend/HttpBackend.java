// Stand-in for datatransport CctTransportBackend (compile-only).
package backend;

public class HttpBackend {
    public int readTimeout;
    public androidx.fragment.app.LazyValue encoder;
}
