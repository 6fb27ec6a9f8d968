/*
 * Checks that the wrapper returned by nullSafe handles JSON null itself in both directions and
 * passes every other value on to the wrapped adapter. The recording adapter keeps the last written
 * value and counts reads, so each test can see whether the delegate was reached.
 */
package json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import bind.JsonTreeReader;
import java.io.IOException;
import org.junit.Test;
import stream.JsonReader;
import stream.JsonToken;
import stream.JsonWriter;

public class TypeAdapterTest {

    /** Records what reaches it; reads give the peeked token's name. */
    private static final class RecordingAdapter extends TypeAdapter<String> {
        /**
         * Last value passed to write; stays null while the delegate has not written.
         */
        String written;
        int reads;

        @Override
        public String read(JsonReader jsonReader) {
            reads++;
            // Returning the peeked token's name lets a test see which token the delegate was
            // positioned at.
            return jsonReader.peek().name();
        }

        @Override
        public void write(JsonWriter jsonWriter, String value) {
            written = value;
            jsonWriter.nullValue();
        }
    }

    private final RecordingAdapter delegate = new RecordingAdapter();
    private final TypeAdapter<String> nullSafe = delegate.nullSafe();

    @Test
    public void nullIsWrittenAsJsonNullWithoutDelegate() {
        // Null becomes JsonNull without the delegate being called.
        assertEquals(JsonNull.INSTANCE, nullSafe.toJsonTree(null));
        assertNull(delegate.written);
    }

    @Test
    public void jsonNullIsReadAsNullAndConsumedWithoutDelegate() throws IOException {
        assertNull(nullSafe.fromJsonTree(JsonNull.INSTANCE));
        // A tree reader over JsonNull lets the test check the position after the read.
        JsonTreeReader reader = new JsonTreeReader(JsonNull.INSTANCE);
        nullSafe.read(reader);
        // END_DOCUMENT after the read shows the null token was consumed and not only peeked.
        assertEquals(JsonToken.END_DOCUMENT, reader.peek());
        assertEquals(0, delegate.reads);
    }

    @Test
    public void nonNullValuesAreHandedToDelegate() {
        nullSafe.toJsonTree("x");
        assertEquals("x", delegate.written);
        // A string primitive reaches the delegate positioned at a STRING token, and that is its
        // only read.
        assertEquals("STRING", nullSafe.fromJsonTree(new JsonPrimitive("x")));
        assertEquals(1, delegate.reads);
    }
}
