// Stand-in for datatransport event metadata pair (compile-only).
package persistence;

public class EventMetadata {
    public final String name;
    public final String value;

    public EventMetadata(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
