/*
 * Captures a written value as a JsonElement rather than text; nullValue stores it and get hands it
 * back afterwards.
 */
package bind;

import json.JsonElement;
import json.JsonNull;
import stream.JsonWriter;

/** Collects what is written into a JsonElement instead of a stream. */
public final class JsonTreeWriter extends JsonWriter {
    /**
     * Stays null until a value is written; a later write replaces the earlier one.
     */
    private JsonElement product;

    @Override
    public JsonWriter nullValue() {
        product = JsonNull.INSTANCE;
        return this;
    }

    /** Returns the element written, or throws IllegalStateException when nothing was. */
    public JsonElement get() {
        if (product == null) {
            throw new IllegalStateException("Nothing was written");
        }
        return product;
    }
}
