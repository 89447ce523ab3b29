// Stand-in for datatransport Priority (compile-only).
package transport;

public enum Priority {
    DEFAULT, VERY_LOW, HIGHEST
}
