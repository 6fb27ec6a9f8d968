/*
 * Unchecked wrapper, so I/O failures need no throws clause.
 */
package json;

/** Unchecked wrapper for an I/O failure while reading or writing JSON. */
public final class JsonIOException extends RuntimeException {
    public JsonIOException(Throwable cause) {
        super(cause);
    }
}
