/*
 * Presents one already-built JSON element through the JsonReader token interface, so code written
 * against a stream can read a tree value. peek maps the held element to a token without consuming
 * it, and nextNull consumes it; once consumed, the reader reports the end of the document.
 */
package bind;

import json.JsonElement;
import json.JsonNull;
import json.JsonPrimitive;
import stream.JsonReader;
import stream.JsonToken;

/** Reads a single JsonElement as if it were a token stream. */
public final class JsonTreeReader extends JsonReader {
    /** The element not yet consumed, or null once it has been. */
    private JsonElement element;

    public JsonTreeReader(JsonElement element) {
        this.element = element;
    }

    @Override
    public JsonToken peek() {
        // A null element means nothing is left, whether the reader was built with null or the
        // element was consumed.
        if (element == null) {
            return JsonToken.END_DOCUMENT;
        }
        if (element instanceof JsonNull) {
            return JsonToken.NULL;
        }
        if (element instanceof JsonPrimitive) {
            JsonPrimitive primitive = (JsonPrimitive) element;
            if (primitive.isBoolean()) {
                return JsonToken.BOOLEAN;
            }
            return primitive.isNumber() ? JsonToken.NUMBER : JsonToken.STRING;
        }
        throw new IllegalStateException("Unsupported element: " + element.getClass().getName());
    }

    @Override
    public void nextNull() {
        JsonToken token = peek();
        if (token != JsonToken.NULL) {
            throw new IllegalStateException("Expected NULL but was " + token);
        }
        element = null;
    }
}
