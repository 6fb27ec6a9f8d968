/*
 * Singleton JSON null: the constructor is private and equality depends only on type.
 */
package json;

/** The element of a JSON null. Use the shared {@link #INSTANCE}. */
public final class JsonNull extends JsonElement {
    public static final JsonNull INSTANCE = new JsonNull();

    private JsonNull() {
    }

    /** All JsonNull objects are equal. */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof JsonNull;
    }

    @Override
    public int hashCode() {
        // A class-based hash keeps hashCode consistent with the type-only equals.
        return JsonNull.class.hashCode();
    }
}
