// Stand-in for datatransport CCT LogResponse (compile-only).
package request;

import java.io.IOException;
import java.io.Reader;

public class UploadResponse {
    public long waitMillis;

    public static UploadResponse parse(Reader reader) throws IOException { return new UploadResponse(); }
}
