// Stand-in for datatransport EventInternal (compile-only).
package runtime;

public class Event {
    public runtime.EventBuilder toBuilder() { return null; }
}
