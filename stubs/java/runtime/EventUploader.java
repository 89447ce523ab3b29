// Stand-in for datatransport Uploader (compile-only).
package runtime;

public class EventUploader {
}
