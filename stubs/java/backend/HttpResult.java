// Stand-in for datatransport CctTransportBackend.HttpResponse (compile-only).
package backend;

import java.net.URL;

public class HttpResult {
    public HttpResult(int code, URL redirect, long nextRequestMillis) {}
}
