// Stand-in for datatransport metrics uploader holder (compile-only).
package upload;

public class Uploader {
    public Object eventStore;
}
