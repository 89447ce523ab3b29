package androidx.lifecycle;

/* String helper: the prefix followed by the value, for exception messages. */
public final class ValueMessage {
    public static String of(int value, String prefix) {
        return prefix + value;
    }
}
