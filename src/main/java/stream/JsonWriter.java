package stream;

/** Writes JSON one value at a time. */
public abstract class JsonWriter {
    /** Writes a JSON null and returns this writer. */
    public abstract JsonWriter nullValue();
}
