// Stand-in for datatransport SynchronizationGuard.CriticalSection (compile-only).
package a1;

public interface b {
    Object a();
}
