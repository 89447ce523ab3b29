// Stand-in for datatransport LogEventDropped.Reason (compile-only).
package persistence;

public enum DropReason {
    INVALID_PAYLOD
}
