/*
 * Root of the JSON tree; getAsString throws with the subclass name unless a subclass overrides it.
 */
package json;

/** Base class of every node in a JSON tree. */
public abstract class JsonElement {
    /** Returns this element as a string; only primitives support it. */
    public String getAsString() {
        throw new UnsupportedOperationException(getClass().getSimpleName());
    }
}
