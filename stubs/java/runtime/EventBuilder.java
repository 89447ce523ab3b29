// Stand-in for datatransport EventInternal builder (compile-only).
package runtime;

public class EventBuilder {
    public void addMetadata(String name, String value) {}

    public runtime.Event build() { return null; }
}
