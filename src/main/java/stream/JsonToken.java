/*
 * Token kinds a reader can report from peek, including the end of input.
 */
package stream;

/** The kinds of token a JsonReader can be positioned at. */
public enum JsonToken {
    NULL,
    BOOLEAN,
    NUMBER,
    STRING,
    END_DOCUMENT
}
