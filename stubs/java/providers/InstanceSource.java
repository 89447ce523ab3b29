// Stand-in for javax.inject-style Provider (compile-only).
package providers;

public interface InstanceSource {
    Object get();
}
