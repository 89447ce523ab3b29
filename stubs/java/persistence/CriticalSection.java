// Stand-in for datatransport SynchronizationGuard.CriticalSection (compile-only).
package persistence;

public interface CriticalSection {
    Object execute();
}
