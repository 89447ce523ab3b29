// Stand-in for firebase encoders JsonValueObjectEncoderContext (compile-only).
package json;

import java.io.Writer;
import java.util.Map;

public class JsonObjectWriter {
    public final Writer writer;

    public JsonObjectWriter(Writer writer, Map objectEncoders, Map valueEncoders, Object fallback, boolean ignoreNulls) {
        this.writer = writer;
    }

    /**
     * Writes nothing here; the firebase encoder context writes the value as JSON to the writer.
     */
    public void encode(Object value) {}

    public void finish() {}
}
