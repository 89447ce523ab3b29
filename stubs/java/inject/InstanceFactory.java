// Stand-in for datatransport dagger Factory (compile-only).
package inject;

public interface InstanceFactory {
    Object get();
}
