// Stand-in for firebase encoders EncodingException (compile-only).
package encoding;

public class EncodeException extends RuntimeException {
}
