// Stand-in for datatransport Priority as stored (compile-only).
package p0;

public enum b {
    DEFAULT, VERY_LOW, HIGHEST
}
