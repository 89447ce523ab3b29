// Stand-in for androidx.core.util Consumer (compile-only).
package callback;

public interface ValueConsumer {
    void accept(Object value);
}
