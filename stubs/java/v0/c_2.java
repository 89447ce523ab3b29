// Stand-in for datatransport LogEventDropped.Reason (compile-only).
package v0;

public enum c_2 {
    INVALID_PAYLOD
}
