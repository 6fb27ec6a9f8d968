package stream;

/** Reads JSON one token at a time. */
public abstract class JsonReader {
    /** Returns the kind of the next token without consuming it. */
    public abstract JsonToken peek();

    /** Consumes the next token, which must be a null. */
    public abstract void nextNull();
}
