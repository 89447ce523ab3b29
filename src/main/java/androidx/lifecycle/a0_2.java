package androidx.lifecycle;

/* String helper: the prefix followed by the value, for exception messages. */
public final class a0_2 {
    public static String c(int value, String prefix) {
        return prefix + value;
    }
}
